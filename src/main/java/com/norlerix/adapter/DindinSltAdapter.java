/*
 * Pages a server list fetched with the getsysdindin request, optionally filtered by a search key,
 * and keeps a serialized cache for each page and key that is read when offline or when a request
 * fails. LoadData sets totalSize from the reply. LoadInitData loads page 1 and LoadShowMoreData
 * the next page. onDataInited receives their result and replaces the rows, while onShowMoreLoad
 * appends them. getView highlights the entry whose id matches the page's dfmodel, and the play
 * icon passes the tagged item to the page's StartPlay.
 */
package com.norlerix.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.ObjectSerializeHelper;
import com.norlerix.dindin.R;
import com.norlerix.model.DindinSltList;
import com.norlerix.model.DindinyuInfo;
import com.norlerix.view.DindinSltPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DindinSltAdapter extends PullBaseAdapter {

	private List<DindinyuInfo> data = new ArrayList<DindinyuInfo>();
	public int totalSize = 0;
	/**
	 * Search key sent with each request and made part of the cache key.
	 */
	public String strKey = "";
	private int din_check;
	private int din_nomal;
	private DindinSltPage page;

	public DindinSltAdapter(AppContext appContext, PullAdapterCallBack callBack, DindinSltPage page) {
		super(callBack, appContext);
		this.page = page;
		din_check = page.getResources().getColor(R.color.din_check);
		din_nomal = page.getResources().getColor(R.color.din_nomal);
	}

	/**
	 * The key is set before InitData so that the reload requests filtered results.
	 */
	public void EnterSearch(String strKey) {
		this.strKey = strKey;
		this.InitData();
	}

	/**
	 * Clears the key without reloading; the rows shown stay until the next load.
	 */
	public void ExitSearch() {
		this.strKey = "";
	}

	private DindinSltList LoadData(int pageIndex, boolean isRefresh) throws Exception {
		DindinSltList temp_data = null;
		// Cache key holds page, size and strKey, so search results keep a cache of their own.
		String key = "dindinSltList_" + pageIndex + "_" + pageSize + "_" + strKey;
		// Requests the server only when the device is connected and either isReadDataCache reports
		// false or isRefresh is set. Every call here passes true, so a connected device always
		// sends the request.
		if (AppContext.isNetworkConnected(appContext)
				&& (!ObjectSerializeHelper.isReadDataCache(appContext, key) || isRefresh)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("index", Integer.toString(pageIndex));
			params.put("size", Integer.toString(pageSize));
			params.put("key", strKey);
			JSONObject json = AppClient.SendRequest(appContext, "getsysdindin", params, null);
			// A reply that lacks state, result, total or an item field makes org.json throw, and
			// that exception leaves LoadData.
			if (json != null && json.getBoolean("state")) {
				temp_data = new DindinSltList();
				JSONObject result = json.getJSONObject("result");
				totalSize = result.getInt("total");
				JSONArray array = result.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					DindinyuInfo model = new DindinyuInfo();
					model.setdId(item.getString("id"));
					model.setdName(item.getString("name"));
					model.setdType(item.getInt("type"));
					model.setdUrl(item.getString("file"));
					temp_data.dataList.add(model);
				}
				// Saved only on a successful reply; a failed reply leaves temp_data null, so the
				// cache is read.
				ObjectSerializeHelper.saveObject(appContext, temp_data, key);
			}
		}
		// When offline or after a failed reply, whatever readObject yields for this key is
		// returned.
		if (temp_data == null) {
			temp_data = (DindinSltList) ObjectSerializeHelper.readObject(appContext, key);
		}
		return temp_data;
	}

	/**
	 * Removes the first row whose id matches, ignoring case; with no match, the list and the view
	 * stay unchanged.
	 */
	public void deleteItem(String strId) {
		DindinyuInfo model = null;
		for (DindinyuInfo element : data) {
			if (element.getdId().equalsIgnoreCase(strId)) {
				model = element;
				break;
			}
		}
		if (model != null) {
			data.remove(model);
			notifyDataSetChanged();
		}
	}

	/**
	 * New items go to the top of the list.
	 */
	public void addItem(DindinyuInfo info) {
		data.add(0, info);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * Finds an item by id, ignoring case, and returns null when none matches.
	 */
	public DindinyuInfo getItem(String strId) {
		DindinyuInfo info = null;
		for (DindinyuInfo model : data) {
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
	public View getView(int position, View mview, ViewGroup parent) {
		if (mview == null) {
			mview = inflater.inflate(R.layout.item_dindin, null);
		}
		DindinyuInfo model = data.get(position);
		TextView txtName = (TextView) mview.findViewById(R.id.txtName);
		ImageView imgState = (ImageView) mview.findViewById(R.id.imgState);
		imgState.setTag(model);
		// An item with an empty id gets no play icon and always shows the check color.
		if (model.getdId().equalsIgnoreCase("")) {
			imgState.setVisibility(View.GONE);
			txtName.setTextColor(din_check);
		} else {
			imgState.setVisibility(View.VISIBLE);
			// A new listener is set on every bind. It reads the item from the icon's tag, set
			// above, so a recycled row plays the item it now shows.
			imgState.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DindinyuInfo sltMd = (DindinyuInfo) v.getTag();
					page.StartPlay(sltMd);
				}
			});
			// Highlights the row whose id matches the page's current dfmodel, ignoring case.
			if (page.dfmodel != null && model.getdId().equalsIgnoreCase(page.dfmodel.getdId())) {
				txtName.setTextColor(din_check);
			} else {
				txtName.setTextColor(din_nomal);
			}
		}
		txtName.setText(model.getdName());
		return mview;
	}

	@Override
	protected Object LoadInitData() throws Exception {
		return LoadData(1, true);
	}

	@Override
	protected void onDataInited(boolean suc, Object obj) {
		if (suc) {
			DindinSltList temp_data = (DindinSltList) obj;
			data.clear();
			data.addAll(temp_data.dataList);
			notifyDataSetChanged();
		}
	}

	@Override
	protected Object LoadShowMoreData() throws Exception {
		// Paging stops with lost_page once the rows held reach the server total.
		if (data.size() >= totalSize) {
			throw new Exception("lost_page");
		}
		// For example, with pageSize 20, 40 rows held and a total of 55, this asks for page 3.
		int pageIndex = data.size() / pageSize + 1;
		return LoadData(pageIndex, true);
	}

	@Override
	protected void onShowMoreLoad(boolean suc, Object obj) {
		if (suc) {
			DindinSltList temp_data = (DindinSltList) obj;
			data.addAll(temp_data.dataList);
			notifyDataSetChanged();
		}
	}
}
