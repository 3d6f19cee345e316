/*
 * Backs a list of missed-call groups filtered by a search keyword, read page by page from the
 * local MissCallCount table for the user id held in the app config. LoadInitData and
 * LoadShowMoreData both run LoadData, which queries by strKey and sets totalSize. onDataInited
 * then replaces the held rows, while onShowMoreLoad appends only numbers not yet held. getView
 * draws each row, filling a missing name or header picture from the device contacts and caching it
 * on the model. strKey must be set before a load, since an empty key returns no rows.
 */
package com.norlerix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerix.app.AppContext;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.ContactsUtil;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.comm.util.RequestException;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.dindin.R;
import com.norlerix.model.MissCallGroup;
import com.norlerix.model.MissCallGroupList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class LogSearchAdapter extends PullBaseAdapter {

    public String minMissId = "0";
    public int totalSize = 0;
    /**
     * Matches the LastTime text stored in the table; a value in any other shape makes parse throw
     * ParseException out of LoadData.
     */
    private final SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public String strKey;

    public LogSearchAdapter(PullAdapterCallBack pullAdapterCallBack,
                            AppContext appContext) {
        super(pullAdapterCallBack, appContext);
    }

    /**
     * Rows shown, in the query's LastTime-descending order with later pages appended; getCount,
     * getItem and getView all index into it.
     */
    private ArrayList<MissCallGroup> data = new ArrayList<>();

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Drops only the first group whose number equals TelNum ignoring case, and changes nothing if
     * none matches; it does not call notifyDataSetChanged, so the drawn list keeps the row until
     * something notifies.
     */
    public void RemoveItem(String TelNum) {
        MissCallGroup dlt_item = null;
        for (MissCallGroup item : data) {
            if (item.CallInTel.equalsIgnoreCase(TelNum)) {
                dlt_item = item;
                break;
            }
        }
        if (dlt_item != null)
            data.remove(dlt_item);
    }

    /**
     * Lowers the unread count of the first matching group by count with no floor, so it can go
     * below zero; getView hides the badge for any value of zero or less.
     */
    public void subNewbyTel(String TelNum, int count) {
        MissCallGroup group = null;
        for (MissCallGroup item : data) {
            if (item.CallInTel.equalsIgnoreCase(TelNum)) {
                group = item;
                break;
            }
        }
        if (group != null) {
            group.NewNum -= count;
        }
    }

    public View getView(final int position, View mView, ViewGroup parent) {


        // Reuses the holder kept in a recycled row's tag, so findViewById runs only when a row is
        // first inflated.
        ListItemView itemView = null;
        try {
            if (mView == null) {
                itemView = new ListItemView();

                mView = inflater.inflate(R.layout.item_miss_info, null);
                itemView.imgHeader = (ImageView) mView
                        .findViewById(R.id.imgHeader);
                itemView.txtUname = (TextView) mView
                        .findViewById(R.id.txtUname);
                itemView.txtTelType = (TextView) mView
                        .findViewById(R.id.txtTelType);
                itemView.txtCallTime = (TextView) mView
                        .findViewById(R.id.txtCallTime);
                itemView.txtTelPlace = (TextView) mView
                        .findViewById(R.id.txtTelPlace);
                itemView.txtNewNum = (TextView) mView
                        .findViewById(R.id.txtNewNum);
                mView.setTag(itemView);
            } else {
                itemView = (ListItemView) mView.getTag();
            }

            MissCallGroup model = data.get(position);
            // Name and picture come from contacts before drawing; results are kept on the model,
            // so only fields still null are looked up again on later binds.
            BindUserOtherInfo(appContext, model);

            // The number from GetRelTel is the fallback label, and a non-empty contact or stored
            // name replaces it.
            String strName = StringUtil.GetRelTel(model.CallInTel);
            if (!StringUtil.isEmpty(model.UserName)) {
                strName = model.UserName;
            }

            if (model.NewNum > 0) {
                itemView.txtNewNum.setVisibility(View.VISIBLE);
                itemView.txtNewNum.setText(String.valueOf(model.NewNum));
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so rows with and without
                // unread calls line up.
                itemView.txtNewNum.setVisibility(View.INVISIBLE);
            }
            itemView.txtUname.setText(strName);

            if (model.HeaderImg != null) {
                itemView.imgHeader.setImageBitmap(model.HeaderImg);
            } else {
                itemView.imgHeader.setImageResource(R.drawable.default_headimage);
            }

            if (model.CallType == 1) {
                itemView.txtTelType.setText(R.string.miss_call_type01);
            } else {
                itemView.txtTelType.setText(R.string.miss_call_type02);
            }

            String strTime = StringUtil.friendly_time(appContext, model.CallTime);
            itemView.txtCallTime.setText(strTime);

            //前条件所有传过来的为空串 ""
            itemView.txtTelPlace.setText(model.TelPlace);

        } catch (Exception ex) {
            // Any binding error is only printed, and the view is still returned as far as it was
            // filled.
            ex.printStackTrace();
        }
        return mView;
    }

    private void BindUserOtherInfo(Context context, MissCallGroup model) {

        if (model.HeaderImg == null)
            model.HeaderImg = ContactsUtil.GetHeaderByTel(context,
                    model.CallInTel);
        if (model.UserName == null)
            model.UserName = ContactsUtil.GetDisplayNameByTel_2(context,
                    model.CallInTel);
    }

    /**
     * When isRefresh is false this returns an empty list and leaves totalSize unchanged; both
     * callers here pass true.
     */
    private MissCallGroupList LoadData(int pageIndex, boolean isRefresh)
            throws RequestException, JSONException, ParseException {

        SQLiteDatabase dbHelper = null;
        Cursor cursor = null;
        MissCallGroupList temp_data = null;
        try {
            temp_data = new MissCallGroupList();

            if (isRefresh) {
                if (!StringUtil.isEmpty(strKey)) {
                    AppConfig appConfig = AppConfig.getAppConfig(appContext);
                    dbHelper = DBHelper.GetDataBase(appContext);
                    String userId = appConfig.get("userId", "");
                    // Used as the SQLite LIMIT offset, so page 3 at pageSize 20 reads rows 40 to
                    // 59.
                    int start = (pageIndex - 1) * pageSize;
                    int count = pageSize;
                    // Wrapping the key in % lets it match anywhere in the field, e.g. 138 finds
                    // 13812345678.
                    String strLike = "%" + strKey + "%";


                    //纯数字关键字同时匹配号码和姓名
                    Pattern p = Pattern.compile("^[0-9]*$");
                    Matcher m = p.matcher(strKey);
                    // The anchored pattern accepts only all-digit keys, so a key like 138a is
                    // compared with UserName alone.
                    if (m.find()) {
                        String sqlStr = "select TelNum,UserName,NewCount,CallType,LastTime from MissCallCount "
                                + "where userid=? and (TelNum like ? OR UserName like ?) order by LastTime desc limit ?,?";
                        String[] strSelectArgs = {userId, strLike, strLike,
                                String.valueOf(start), String.valueOf(count)};
                        cursor = dbHelper.rawQuery(sqlStr, strSelectArgs);
                    } else {
                        String sqlStr = "select TelNum,UserName,NewCount,CallType,LastTime from MissCallCount "
                                + "where userid=? and UserName like ? order by LastTime desc limit ?,?";
                        String[] strSelectArgs = {userId, strLike,
                                String.valueOf(start), String.valueOf(count)};
                        cursor = dbHelper.rawQuery(sqlStr, strSelectArgs);
                    }


                    // Columns are read by position, so they must stay in the order of the select
                    // list above.
                    while (cursor.moveToNext()) {
                        MissCallGroup item = new MissCallGroup();

                        item.UserId = userId;
                        item.CallInTel = cursor.getString(0);
                        item.UserName = cursor.getString(1);
                        item.NewNum = cursor.getInt(2);
                        item.CallType = cursor.getInt(3);
                        item.TelPlace = "";
                        item.CallTime = format.parse(cursor.getString(4));
                        temp_data.dataCallGroups.add(item);
                    }
                }
                // A full page means more rows may exist, so totalSize is set one past what is
                // loaded: 20 full rows on page 1 gives 21, letting LoadShowMoreData ask for page
                // 2. A short page fixes the exact total, e.g. 7 rows on page 2 gives 27.
                if (temp_data.dataCallGroups.size() == pageSize) {
                    totalSize = pageSize * pageIndex + 1;
                } else {
                    totalSize = temp_data.dataCallGroups.size() + (pageIndex - 1)
                            * pageSize;
                }

            }
        } finally {
            // The cursor is closed before its database, and both are closed even when the query or
            // a date parse throws.
            if (cursor != null)
                cursor.close();
            if (dbHelper != null)
                dbHelper.close();
        }

        return temp_data;
    }

    @Override
    protected Object LoadInitData() throws Exception {
        return LoadData(1, true);
    }

    @Override
    protected Object LoadShowMoreData() throws Exception {
        // Once data reaches totalSize no query runs and the lost_page exception is thrown in place
        // of a result.
        if (data.size() < totalSize) {
            // Page index comes from rows held, e.g. 20 rows at pageSize 20 gives page 2. A removed
            // row is gone from the table too, so after a removal this page starts at or before the
            // next row, and onShowMoreLoad skips the numbers already held.
            int pageIndex = (data.size() / pageSize) + 1;
            return LoadData(pageIndex, true);

        } else
            throw new Exception("lost_page");
    }

    @Override
    protected void onDataInited(boolean success, Object result) {
        if (success) {
            MissCallGroupList temp_data = (MissCallGroupList) result;
            // Clearing first makes a first load or a refresh replace the list rather than extend
            // it; on failure the old rows stay.
            data.clear();
            data.addAll(temp_data.dataCallGroups);
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onShowMoreLoad(boolean success, Object result) {
        if (success) {
            MissCallGroupList temp_data = (MissCallGroupList) result;
            // A row is appended only if no held group has the same number ignoring case, so pages
            // that overlap after a removal add no duplicates.
            for (MissCallGroup group : temp_data.dataCallGroups) {
                boolean held = false;
                for (MissCallGroup item : data) {
                    held |= item.CallInTel.equalsIgnoreCase(group.CallInTel);
                }
                if (!held) {
                    data.add(group);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one row's views in that row's tag; getView sets the fields once, at inflate time.
     */
    static class ListItemView { // 自定义控件集合
        public ImageView imgHeader;
        public TextView txtUname;
        public TextView txtTelType;
        public TextView txtCallTime;
        public TextView txtTelPlace;
        public TextView txtNewNum;

    }
}
