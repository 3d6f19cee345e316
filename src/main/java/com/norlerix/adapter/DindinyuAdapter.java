/*
 * Builds a list with two sections, each under a header row: system items led by a built-in default
 * entry, and user items. Both sections come from the GetHomeGreetList request and are cached per
 * page. getCount, getItem and getView share one position scheme across headers and sections. The
 * first header's more link opens DindinSltPage for a result, the play icon passes an item to the
 * fragment's StartPlay, and the fragment's dfmodel decides which row is highlighted. deleteItem
 * and addItem change only the user section.
 */
package com.norlerix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.ObjectSerializeHelper;
import com.norlerix.dindin.R;
import com.norlerix.model.DindinyuInfo;
import com.norlerix.model.DindinyuList;
import com.norlerix.view.DindinSltPage;
import com.norlerix.view.DindinyuFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DindinyuAdapter extends PullBaseAdapter {

	/**
	 * Public holder of both sections and their totals; the load callbacks replace its lists in
	 * place, so the instance stays the same.
	 */
	public DindinyuList data = new DindinyuList();
	public int totalSize = 0;
	private int din_check;
	private int din_nomal;
	private DindinyuFragment mainfrag;

	public DindinyuAdapter(AppContext appContext, PullAdapterCallBack callBack, DindinyuFragment mainfrag) {
		super(callBack, appContext);
		this.mainfrag = mainfrag;
		din_check = mainfrag.getResources().getColor(R.color.din_check);
		din_nomal = mainfrag.getResources().getColor(R.color.din_nomal);
	}

	private DindinyuList LoadData(int pageIndex, boolean isRefresh) throws Exception {
		DindinyuList temp_data = null;
		// The cache key holds only page and size.
		String key = "dindinYuList_" + pageIndex + "_" + pageSize;
		// Requests only when the device is connected and either isReadDataCache reports false or
		// isRefresh is set; every call here passes true.
		if (AppContext.isNetworkConnected(appContext)
				&& (!ObjectSerializeHelper.isReadDataCache(appContext, key) || isRefresh)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("index", Integer.toString(pageIndex));
			params.put("size", Integer.toString(pageSize));
			JSONObject json = AppClient.SendRequest(appContext, "GetHomeGreetList", params, null);
			// A failed reply leaves temp_data null, so the cached page is shown.
			if (json != null && json.getBoolean("state")) {
				temp_data = new DindinyuList();
				JSONObject result = json.getJSONObject("result");
				// The default entry is put ahead of the server's system items on every successful
				// load, so after such a load lstSys is never empty.
				DindinyuInfo dfm = this.GetSysDefault();
				temp_data.lstSys.add(dfm);
				JSONObject sys = result.getJSONObject("sys");
				temp_data.sysTotal = sys.getInt("total");
				JSONArray sysItems = sys.getJSONArray("items");
				for (int i = 0; i < sysItems.length(); i++) {
					JSONObject item = sysItems.getJSONObject(i);
					DindinyuInfo model = new DindinyuInfo();
					model.setdId(item.getString("id"));
					model.setdName(item.getString("name"));
					model.setdType(item.getInt("type"));
					model.setdUrl(item.getString("file"));
					temp_data.lstSys.add(model);
				}
				JSONObject user = result.getJSONObject("user");
				temp_data.userTotal = user.getInt("total");
				JSONArray userItems = user.getJSONArray("items");
				for (int i = 0; i < userItems.length(); i++) {
					JSONObject item = userItems.getJSONObject(i);
					DindinyuInfo model = new DindinyuInfo();
					model.setdId(item.getString("id"));
					model.setdName(item.getString("name"));
					model.setdType(item.getInt("type"));
					model.setdUrl(item.getString("file"));
					temp_data.lstUser.add(model);
				}
				ObjectSerializeHelper.saveObject(appContext, temp_data, key);
			}
		}
		// When offline or after a failed reply, whatever readObject yields for this key is
		// returned.
		if (temp_data == null) {
			temp_data = (DindinyuList) ObjectSerializeHelper.readObject(appContext, key);
		}
		return temp_data;
	}

	/**
	 * Builds a new built-in entry on each call, with id 0, a localized name, type 0 and a fixed
	 * file path.
	 */
	public DindinyuInfo GetSysDefault() {
		DindinyuInfo model = new DindinyuInfo();
		model.setdId("0");
		String df = appContext.getResources().getString(R.string.din_str_df);
		model.setdName(df);
		model.setdType(0);
		model.setdUrl("UpLoad/system/wly.mp3");
		return model;
	}

	public void deleteItem(String strId) {
		DindinyuInfo model = null;
		for (DindinyuInfo element : data.lstUser) {
			if (element.getdId().equalsIgnoreCase(strId)) {
				model = element;
				break;
			}
		}
		if (model != null) {
			data.lstUser.remove(model);
			notifyDataSetChanged();
		}
	}

	public void addItem(DindinyuInfo info) {
		data.lstUser.add(0, info);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Two extra positions hold the headers. For example, 3 system and 2 user items give 7
		// rows: header at 0, system items at 1 to 3, header at 4, user items at 5 and 6.
		return data.lstSys.size() + data.lstUser.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		// Maps a position back to its section; in that example, position 5 gives lstUser index 5 -
		// 3 - 2 = 0. Header positions return null.
		if (position > 0 && position <= data.lstSys.size()) {
			return data.lstSys.get(position - 1);
		}
		if (position > data.lstSys.size() + 1 && position < data.lstSys.size() + data.lstUser.size() + 2) {
			return data.lstUser.get(position - data.lstSys.size() - 2);
		}
		return null;
	}

	/**
	 * Searches system items, then user items, ignoring case. A user match replaces a system match
	 * with the same id, because the second loop overwrites info.
	 */
	public DindinyuInfo getItem(String strId) {
		DindinyuInfo info = null;
		for (DindinyuInfo model : data.lstSys) {
			if (model.getdId().equalsIgnoreCase(strId)) {
				info = model;
				break;
			}
		}
		for (DindinyuInfo model : data.lstUser) {
			if (model.getdId().equalsIgnoreCase(strId)) {
				info = model;
				break;
			}
		}
		return info;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The passed-in view is ignored and every row is inflated anew, since header rows and item
		// rows use different layouts.
		View mview = null;
		// Before any load both lists are empty, so the count is 2 and positions 0 and 1 are both
		// headers.
		if (position == 0) {
			mview = inflater.inflate(R.layout.item_header, null);
			TextView txtTitle = (TextView) mview.findViewById(R.id.txtTitle);
			TextView txtMore = (TextView) mview.findViewById(R.id.txtMore);
			txtTitle.setText(R.string.din_type_sys);
			txtMore.setText(R.string.din_sys_more);
			txtMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Activity activity = mainfrag.getActivity();
						Intent intent = new Intent(activity, DindinSltPage.class);
						if (mainfrag.dfmodel != null) {
							intent.putExtra("df", mainfrag.dfmodel);
						}
						// Starts the page with request code 4 and passes the current default as
						// the extra df when one is set; a launch error is only printed.
						mainfrag.startActivityForResult(intent, 4);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Header of the user section, which comes right after the last system item.
		if (position == data.lstSys.size() + 1) {
			mview = inflater.inflate(R.layout.item_header, null);
			TextView txtTitle = (TextView) mview.findViewById(R.id.txtTitle);
			txtTitle.setText(R.string.din_type_user);
		}
		if (mview == null) {
			mview = inflater.inflate(R.layout.item_dindin, null);
			TextView txtName = (TextView) mview.findViewById(R.id.txtName);
			ImageView imgState = (ImageView) mview.findViewById(R.id.imgState);
			// Positions that are not headers always map to an item, so the cast result is not null
			// here.
			DindinyuInfo model = (DindinyuInfo) getItem(position);
			txtName.setText(model.getdName());
			// An empty id hides the play icon; the highlight check below still runs.
			if (model.getdId().equalsIgnoreCase("")) {
				imgState.setVisibility(View.GONE);
			} else {
				imgState.setVisibility(View.VISIBLE);
				imgState.setTag(model);
				imgState.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DindinyuInfo sltMd = (DindinyuInfo) v.getTag();
						mainfrag.StartPlay(sltMd);
					}
				});
			}
			// The highlight follows the fragment's dfmodel id, compared ignoring case.
			if (mainfrag.dfmodel != null && model.getdId().equalsIgnoreCase(mainfrag.dfmodel.getdId())) {
				txtName.setTextColor(din_check);
			} else {
				txtName.setTextColor(din_nomal);
			}
		}
		return mview;
	}

	@Override
	protected Object LoadInitData() throws Exception {
		return LoadData(1, true);
	}

	@Override
	protected void onDataInited(boolean suc, Object obj) {
		if (suc) {
			// Copies both totals and replaces both lists in place, keeping the public data object
			// the same instance.
			DindinyuList temp_data = (DindinyuList) obj;
			data.sysTotal = temp_data.sysTotal;
			data.lstSys.clear();
			data.lstSys.addAll(temp_data.lstSys);
			data.userTotal = temp_data.userTotal;
			data.lstUser.clear();
			data.lstUser.addAll(temp_data.lstUser);
			notifyDataSetChanged();
		}
	}

	@Override
	protected Object LoadShowMoreData() throws Exception {
		// Loading more fetches page 1 again, and onShowMoreLoad replaces both lists instead of
		// appending, so it acts as a refresh.
		return LoadData(1, true);

	}

	@Override
	protected void onShowMoreLoad(boolean suc, Object obj) {
		if (suc) {
			DindinyuList temp_data = (DindinyuList) obj;
			data.sysTotal = temp_data.sysTotal;
			data.lstSys.clear();
			data.lstSys.addAll(temp_data.lstSys);
			data.userTotal = temp_data.userTotal;
			data.lstUser.clear();
			data.lstUser.addAll(temp_data.lstUser);
			notifyDataSetChanged();
		}
	}

}
