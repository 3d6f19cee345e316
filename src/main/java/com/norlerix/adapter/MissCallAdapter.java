/*
 * Backs the missed-call group list, loaded page by page through MissCallUtil.LoadData and drawn
 * with the same row layout and binding as the search list. LoadInitData and LoadShowMoreData both
 * go through LoadData, which passes isfirst on the first call only and sets totalSize from the
 * page size. onDataInited replaces the held rows and onShowMoreLoad appends numbers not yet held.
 * getView fills a missing name or picture from contacts and caches it on the model.
 */
package com.norlerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerix.app.AppContext;
import com.norlerix.comm.util.ContactsUtil;
import com.norlerix.comm.util.RequestException;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.dindin.R;
import com.norlerix.model.MissCallGroup;
import com.norlerix.model.MissCallGroupList;
import com.norlerix.sutil.MissCallUtil;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

public class MissCallAdapter extends PullBaseAdapter {

    public int totalSize = 0;
    public String minMissId = "0";
    /**
     * True only until the first LoadData call on this adapter returns, so later refreshes pass
     * false.
     */
    private boolean isfirst = true;

    public MissCallAdapter(PullAdapterCallBack pullAdapterCallBack,
                           AppContext appContext) {
        super(pullAdapterCallBack, appContext);
    }

    /**
     * Rows shown; getCount, getItem and getView index into it, and only the load callbacks,
     * RemoveItem and subNewbyTel change it or its items.
     */
    private ArrayList<MissCallGroup> data = new ArrayList<MissCallGroup>();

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
     * Removes the first group whose number matches TelNum ignoring case, and does not notify the
     * list.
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
     * The count may drop below zero; getView hides the badge for any value of zero or less.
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
            // Only fields still null are looked up, so contact reads happen once per item once
            // they return a value.
            BindUserOtherInfo(appContext, model);

            String strName = StringUtil.GetRelTel(model.CallInTel);
            if (!StringUtil.isEmpty(model.UserName)) {
                strName = model.UserName;
            }

            // The unread badge shows only for a positive count; INVISIBLE keeps its space in the
            // row.
            if (model.NewNum > 0) {
                itemView.txtNewNum.setVisibility(View.VISIBLE);
                itemView.txtNewNum.setText(String.valueOf(model.NewNum));
            } else {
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

            String strTime = StringUtil
                    .friendly_time(appContext, model.CallTime);
            itemView.txtCallTime.setText(strTime);
            itemView.txtTelPlace.setText(model.TelPlace);

        } catch (Exception ex) {
            // Binding errors are only printed, and the view is returned as far as it was filled.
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

    private MissCallGroupList LoadData(int pageIndex, boolean isRefresh)
            throws RequestException, JSONException, ParseException {
        MissCallGroupList temp_data = MissCallUtil.LoadData(appContext,
                isfirst, pageIndex, pageSize);
        // Cleared only after the call returns, so if MissCallUtil.LoadData throws, the next load
        // still passes true.
        isfirst = false;
        // A full page sets totalSize one past the rows loaded, e.g. 20 of 20 on page 1 gives 21,
        // so another page is asked for. A short page gives the exact count, e.g. 5 on page 3 at 20
        // gives 45.
        if (temp_data.dataCallGroups.size() == pageSize) {
            totalSize = pageSize * pageIndex + 1;
        } else {
            totalSize = temp_data.dataCallGroups.size() + (pageIndex - 1)
                    * pageSize;
        }
        return temp_data;
    }

    @Override
    protected Object LoadInitData() throws Exception {
        return LoadData(1, true);
    }

    @Override
    protected Object LoadShowMoreData() throws Exception {
        // When all rows up to totalSize are held, lost_page is thrown and no load runs.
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
            // Replacing rather than appending keeps a refresh from duplicating rows; a failed load
            // leaves the old rows.
            data.clear();
            data.addAll(temp_data.dataCallGroups);
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onShowMoreLoad(boolean success, Object result) {
        if (success) {
            MissCallGroupList temp_data = (MissCallGroupList) result;
            // Skips groups whose number is already held, ignoring case, since a page computed
            // after a removal can overlap rows already shown.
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
     * Caches one row's views in the row tag, so getView looks them up only once per inflated row.
     */
    static class ListItemView {
        public ImageView imgHeader;
        public TextView txtUname;
        public TextView txtTelType;
        public TextView txtCallTime;
        public TextView txtTelPlace;
        public TextView txtNewNum;

    }
}
