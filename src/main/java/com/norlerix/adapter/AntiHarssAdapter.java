/*
 * Lists the current user's non-system AntiHarass rows from the local SQLite database page by page,
 * and deletes a row after a confirmation dialog. LoadData runs the paged query and estimates
 * totalSize. LoadInitData asks for page 1 and LoadShowMoreData for the next page. onDataInited
 * receives their AntiHarssList result and replaces the rows, while onShowMoreLoad appends them.
 * getView tags each remove icon with its record, so one shared click listener knows which record
 * to delete before the list is refreshed through InitData.
 */
package com.norlerix.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerix.app.AppContext;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.dindin.R;
import com.norlerix.model.AntiHarssInfo;
import com.norlerix.model.Entity;
import com.norlerix.view.AntiHarassListActivity;

import java.util.ArrayList;
import java.util.List;

public class AntiHarssAdapter extends PullBaseAdapter {

	private ArrayList<AntiHarssInfo> data = new ArrayList<AntiHarssInfo>();
	/**
	 * Estimate of how many rows exist; LoadData sets it and LoadShowMoreData checks it to stop
	 * paging.
	 */
	public int totalSize = 0;
	/**
	 * One listener serves the remove icon of every row and reads the record from the icon's tag,
	 * which getView sets.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final AntiHarssInfo model = (AntiHarssInfo) v.getTag();
			UIHelper.ShowMessage(activity, "操作提示", "你确定要删除选择的记录吗?", UIHelper.MessageType.Quest, new UIHelper.CallBack() {
				@Override
				public void OnClick(UIHelper.CloseType type) {
					// Only a Submit close deletes; any other close type leaves the table
					// untouched.
					if (UIHelper.CloseType.Submit == type) {
						SQLiteDatabase sqliteDb = null;
						try {
							sqliteDb = DBHelper.GetDataBase(appContext);
							String where = "telNum=? and userid=?";
							// Removes every row with this number for this user, whatever its isSys
							// value. A failure is only printed, and the database is still closed
							// in finally.
							sqliteDb.delete("AntiHarass", where, new String[] { model.telNum, model.userId });
							InitData();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (sqliteDb != null)
								sqliteDb.close();
						}
					}
				}
			});
		}
	};

	private Activity activity;

	// 构造方法
	public AntiHarssAdapter(AntiHarassListActivity callBack, AppContext appContext) {
		super(callBack, appContext);
		activity = callBack;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View mView, ViewGroup parent) {
		ListItemView itemView;
		// A new view is inflated, with its holder stored as the tag, only when no view is passed
		// in; otherwise the holder of the recycled view is reused.
		if (mView == null) {
			itemView = new ListItemView();
			mView = inflater.inflate(R.layout.list_anti_item, null);
			itemView.txtTelNum = (TextView) mView.findViewById(R.id.txtTitle);
			itemView.imgRemove = (ImageView) mView.findViewById(R.id.imgRemove);
			itemView.imgRemove.setOnClickListener(clickListener);
			mView.setTag(itemView);
		} else {
			itemView = (ListItemView) mView.getTag();
		}
		AntiHarssInfo model = data.get(position);
		String strName = model.telName + "(" + model.telNum + ")";
		itemView.txtTelNum.setText(strName);
		// Retagging on every bind keeps a recycled row's remove icon pointing at the record it now
		// shows.
		itemView.imgRemove.setTag(model);
		return mView;
	}

	private AntiHarssList LoadData(int pageIndex, boolean isRefresh) {
		AntiHarssList temp_data = new AntiHarssList();
		String userId = AppConfig.getAppConfig(appContext).get("userId", "");
		// Offset of the page's first row; for example, page 3 with pageSize 20 starts at row 40.
		int first = (pageIndex - 1) * pageSize;
		// SQLite "limit offset,count"
		String sql = "select telNum,typeCode,telType,telName,isSys from AntiHarass where isSys=0 and userid=? limit ?,?";
		String[] selectArgs = new String[] { userId, String.valueOf(first), String.valueOf(pageSize) };
		SQLiteDatabase sqliteDb = null;
		Cursor cursor = null;
		try {
			sqliteDb = DBHelper.GetDataBase(appContext);
			cursor = sqliteDb.rawQuery(sql, selectArgs);
			while (cursor.moveToNext()) {
				AntiHarssInfo anti = new AntiHarssInfo();
				anti.userId = userId;
				anti.telNum = cursor.getString(0);
				anti.typeCode = cursor.getString(1);
				anti.telType = cursor.getString(2);
				anti.telName = cursor.getString(3);
				anti.isSys = cursor.getInt(4) == 1;
				temp_data.items.add(anti);
			}
			// A full page means more rows may follow, so the total is set one past the rows seen:
			// with pageSize 20, a full page 1 gives 21, which lets LoadShowMoreData ask for page
			// 2. A short page gives the exact count: 7 rows on page 2 give 27, and an empty page 2
			// gives 20.
			if (temp_data.items.size() == pageSize) {
				totalSize = pageSize * pageIndex + 1;
			} else {
				totalSize = temp_data.items.size() + (pageIndex - 1) * pageSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// null reports the failed load, so the rows shown stay
			temp_data = null;
		} finally {
			if (cursor != null)
				cursor.close();
			if (sqliteDb != null)
				sqliteDb.close();
		}
		return temp_data;
	}

	@Override
	protected Object LoadInitData() throws Exception {
		return LoadData(1, true);
	}

	@Override
	protected Object LoadShowMoreData() throws Exception {
		// Once data holds totalSize rows, paging ends with an exception whose message is
		// lost_page, and no query runs.
		if (data.size() >= totalSize) {
			throw new Exception("lost_page");
		}
		// Next page from the rows already held; 20 rows with pageSize 20 give page 2.
		int pageIndex = data.size() / pageSize + 1;
		return LoadData(pageIndex, true);
	}

	@Override
	protected void onDataInited(boolean suc, Object obj) {
		if (suc) {
			AntiHarssList temp_data = (AntiHarssList) obj;
			// Init replaces all rows, while onShowMoreLoad below appends; both do nothing when suc
			// is false.
			data.clear();
			data.addAll(temp_data.items);
			notifyDataSetChanged();
		}
	}

	@Override
	protected void onShowMoreLoad(boolean suc, Object obj) {
		if (suc) {
			AntiHarssList temp_data = (AntiHarssList) obj;
			data.addAll(temp_data.items);
			notifyDataSetChanged();
		}
	}

	/**
	 * One page of rows: LoadData returns it and both load callbacks cast it back.
	 */
	class AntiHarssList extends Entity {
		private static final long serialVersionUID = 1L;
		public List<AntiHarssInfo> items = new ArrayList<AntiHarssInfo>();
	}

	/**
	 * View holder that caches a row's text and remove icon, so getView skips repeated findViewById
	 * lookups.
	 */
	class ListItemView {
		public TextView txtTelNum;
		public ImageView imgRemove;
	}

}
