/*
 * Shows call log entries, each as a name or number with its call count, the number itself, a
 * friendly time and an address text, and reuses row views through a holder. The list is kept by
 * reference, so after its owner changes it, notifyDataSetChanged is needed before the view shows
 * the change.
 */
package com.norlerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlerix.comm.util.ContactsUtil;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.dindin.R;
import com.norlerix.model.CallLogInfo;

import java.util.List;

public class CallLogAdapter extends BaseAdapter {

	private List<CallLogInfo> lst_log;
	private Context context;
	private LayoutInflater inflater;

	public CallLogAdapter(Context context, List<CallLogInfo> lst_log) {
		this.lst_log = lst_log;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return lst_log.size();
	}

	@Override
	public Object getItem(int position) {
		return lst_log.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View mview, ViewGroup parent) {
		ListItemView itemView = null;
		// A new row is inflated only when no recycled view is passed in; otherwise the holder is
		// read back from the view's tag.
		if (mview == null) {
			itemView = new ListItemView();
			mview = inflater.inflate(R.layout.item_call_log, null);
			itemView.txtName = (TextView) mview.findViewById(R.id.txtName);
			itemView.txtNum = (TextView) mview.findViewById(R.id.txtNum);
			itemView.txtTime = (TextView) mview.findViewById(R.id.txtTime);
			itemView.txtAddr = (TextView) mview.findViewById(R.id.txtAddr);
			mview.setTag(itemView);
		} else {
			itemView = (ListItemView) mview.getTag();
		}
		CallLogInfo info = lst_log.get(position);
		// A missing name is looked up in contacts by number and written back into the entry, so
		// later binds of that row skip the lookup unless it came back empty.
		if (StringUtil.isEmpty(info.UserName)) {
			info.UserName = ContactsUtil.GetDisplayNameByTel_2(context, info.CalledNum);
		}
		// With no name, the number goes on the title line and the second line is cleared, so a
		// recycled row shows no stale number; for example, 5550100 called 3 times reads
		// 5550100(3).
		if (StringUtil.isEmpty(info.UserName)) {
			String strName = info.CalledNum + "(" + info.CallCount + ")";
			itemView.txtName.setText(strName);
			itemView.txtNum.setText("");
		} else {
			String strName = info.UserName + "(" + info.CallCount + ")";
			itemView.txtName.setText(strName);
			itemView.txtNum.setText(info.CalledNum);
		}
		itemView.txtTime.setText(StringUtil.friendly_time_1(context, info.CallTime));
		itemView.txtAddr.setText(info.CalledAddr);
		return mview;
	}

	/**
	 * Static view holder stored as the tag of each row.
	 */
	static class ListItemView {
		public TextView txtName;
		public TextView txtNum;
		public TextView txtTime;
		public TextView txtAddr;
	}

}
