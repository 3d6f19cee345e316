/*
 * A form that adds one named number to the local AntiHarass table for the current user.
 * btnEditClick requires both fields to be non-empty, looks up the same userid and telNum, and
 * refuses duplicates. Otherwise it inserts a row marked isSys "0", sets result code 1 and closes,
 * and the list screen reloads on that result.
 */
package com.norlerix.view;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.dindin.R;

public class AntiHarassEditActivity extends BaseActivity {

	private EditText txtSname;
	private EditText txtTelNum;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_anti_edit);
        
        txtSname=(EditText) findViewById(R.id.txtSname);
        txtTelNum=(EditText) findViewById(R.id.txtTelNum);
    }

	public void btnEditClick(View v) {
		String sname = txtSname.getText().toString();
		String telNum = txtTelNum.getText().toString();
		if (sname.length() == 0) {
			UIHelper.ShowMessage(this, "号码别名不能为空!");
			return;
		} else if (telNum.length() == 0) {
			UIHelper.ShowMessage(this, "电话号码不能为空!");
			return;
		}
		// Rows are keyed by the stored userId, which is empty when none is saved.
		String userId = AppConfig.getAppConfig(this).get("userId", "");
		SQLiteDatabase dbHelper = null;
		Cursor c_exist = null;
		try {
			dbHelper = DBHelper.GetDataBase(this);
			c_exist = dbHelper.rawQuery("select "
					+ "telNum from AntiHarass " + "where userid=? and telNum=?",
					new String[] { userId, telNum });

			// Any matching row stops the insert; the number must match the stored text exactly.
			if (c_exist.moveToNext()) {
				UIHelper.ShowMessage(this, "操作提示", "号码已经存在不能重复添加!",
						UIHelper.MessageType.Prompt, null);
				return;
			}
			ContentValues cv = new ContentValues();
			cv.put("userid", userId);
			cv.put("telNum", telNum);
			cv.put("typeCode", "");
			cv.put("telType", "");
			cv.put("telName", sname);
			cv.put("isSys", "0");
			dbHelper.insert("AntiHarass", null, cv);
			// Result code 1 is the value AntiHarassListActivity checks before reloading.
			setResult(1);
			UIHelper.ToastMessage(this, "操作成功");
			finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The cursor and the database are closed on every path, including the early return for
			// a duplicate.
			if (c_exist != null) {
				c_exist.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}

	}

}
