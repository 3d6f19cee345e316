package com.norlerix.comm.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 本地数据库帮助类
 */
public class DBHelper {

	private static final String DB_NAME = "mydata.db";

	/**
	 * 用raw资源中的SQL脚本（以";"分隔）创建数据库；overwrite为true或数据库不存在时重建
	 */
	public static void Init(Context context, int rawRes, boolean overwrite) throws IOException {
		File dbFile = context.getDatabasePath(DB_NAME);
		if (!overwrite && dbFile.exists()) {
			return;
		}
		dbFile.delete();
		// The journal goes too, so SQLite finds no leftover rollback journal for the new file.
		new File(dbFile.getPath() + "-journal").delete();
		dbFile.getParentFile().mkdirs();

		String script = readRaw(context, rawRes);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		try {
			// One transaction: when a statement fails, nothing from the script is kept, and the
			// SQLException is rethrown as IOException.
			db.beginTransaction();
			try {
				// Every ';' ends a statement, so the script cannot use one inside a string literal
				// or trigger body; empty pieces are skipped.
				String[] sqls = script.split(";");
				for (int i = 0; i < sqls.length; i++) {
					String sql = sqls[i].trim();
					if (sql.length() > 0) {
						db.execSQL(sql);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (SQLException e) {
			throw new IOException("init database failed: " + e.getMessage());
		} finally {
			db.close();
		}
	}

	/**
	 * 打开数据库，每次调用返回一个新连接，用完由调用者关闭
	 */
	public static SQLiteDatabase GetDataBase(Context context) {
		File dbFile = context.getDatabasePath(DB_NAME);
		// The databases directory may not exist yet on a fresh install, and opening the file needs
		// it.
		dbFile.getParentFile().mkdirs();
		return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	}

	private static String readRaw(Context context, int rawRes) throws IOException {
		InputStream is = context.getResources().openRawResource(rawRes);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			HttpHelper.copy(is, bos);
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			is.close();
		}
	}
}
