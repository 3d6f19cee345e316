package com.norlerix.sutil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlerix.app.AppContext;
import com.norlerix.app.ObjectSerializeHelper;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.comm.util.RequestException;
import com.norlerix.model.MissCallGroup;
import com.norlerix.model.MissCallGroupList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;

/**
 * Loads one page of missed-call groups for the current user from the local MissCallCount table,
 * newest LastTime first. Page 1 is served from a serialized cache when isfirst is set and the
 * cached list is non-empty. Any page-1 database read is written back to that cache under a
 * per-user key.
 */
public class MissCallUtil {
	
	private static final SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	
	/**
	 * 获得分页历史数据
	 */
	public static MissCallGroupList LoadData(final AppContext appContext,boolean isfirst,int pageIndex,int pageSize) throws RequestException, JSONException, ParseException{
		MissCallGroupList temp_data = null;
		SQLiteDatabase db=null;
		try {
			AppConfig config=AppConfig.getAppConfig(appContext);
			String userId=config.get("userId","");
			String key="misscallList_"+pageIndex+"_"+userId;//创建缓存文件索引
			// The cache is consulted only for the first page on a first load; other pages always
			// go to the database.
			if(isfirst && pageIndex==1)
				temp_data=(MissCallGroupList) ObjectSerializeHelper.readObject(appContext, key);
			if(temp_data==null || temp_data.dataCallGroups.size()==0){
				temp_data=new MissCallGroupList();
				// Example: pageIndex 3 and pageSize 20 give offset 40 and count 20, so rows 41 to
				// 60.
				int first=(pageIndex-1)*pageSize;
				int last=pageIndex*pageSize;
				db= DBHelper.GetDataBase(appContext);
				String sql="select TelNum,UserName,NewCount,CallType,LastTime from MissCallCount where userid=? order by LastTime desc limit ?,?";
				// limit 的第二个参数是条数，不是结束位置
				String[] selectArgs=new String[]{userId,String.valueOf(first),String.valueOf(last-first)};
				int readCount=0;//读取消息次数
				boolean reRead=true;//是否再次读取
				// Up to 15 queries run, sleeping 1 second after each empty one, so an empty result
				// blocks for about 14 seconds.
				while (reRead) {//轮询最多15次
					Cursor cursor=null;
					try{
						readCount++;
						cursor=db.rawQuery(sql,selectArgs);
						while (cursor.moveToNext()) {
							MissCallGroup group=new MissCallGroup();
							group.UserId=userId;
							group.CallInTel=cursor.getString(0);
							group.UserName=cursor.getString(1);
							group.NewNum=cursor.getInt(2);
							group.CallType=cursor.getInt(3);
							group.TelPlace="";
							group.CallTime=format.parse(cursor.getString(4));
							temp_data.dataCallGroups.add(group);
						}
					}finally{
						if(cursor!=null)cursor.close();
					}
					//读不到数据时等待1秒后重新读取
					if(temp_data.dataCallGroups.size()==0 && readCount<15){
						Thread.sleep(1000);
					}else{
						reRead=false;
					}
				}
				if(pageIndex==1)ObjectSerializeHelper.saveObject(appContext, temp_data, key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(db!=null)db.close();
		}
	    return temp_data;
	}
}
