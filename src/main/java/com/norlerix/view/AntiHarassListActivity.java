/*
 * Lists the user's blocked numbers in a pull-to-refresh list with paged loading, and stores two
 * on/off settings. InitState sets the toggle and checkbox from the "anti_use" and "anti_sys"
 * config keys and writes each change back. The list's tag holds its load state. Reaching the
 * footer while the tag is MORE switches it to LOADING and asks the adapter for the next page. The
 * adapter's results come in through onDataInited or onShowMoreLoad, which set the tag and the
 * footer text. Pulling down, or coming back from the add screen with result 1, reloads from the
 * start.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norlerix.adapter.AntiHarssAdapter;
import com.norlerix.adapter.PullBaseAdapter;
import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.comm.widget.PullToRefreshListView;
import com.norlerix.dindin.R;

import java.util.Date;

public class AntiHarassListActivity extends BaseActivity implements
		PullBaseAdapter.PullAdapterCallBack {

	private ToggleButton mtog;
	private CheckBox mcheck;
	private PullToRefreshListView lstview;
	/**
	 * A footer row showing load status text and a spinner; its position is also used to detect
	 * scrolling to the end.
	 */
	private View lvNews_footer;
	private TextView lvNews_foot_more;
	private ProgressBar lvNews_foot_progress;
	private AppContext appContext;

	private AntiHarssAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_anti_list);
		appContext = (AppContext) getApplication();
		mtog = (ToggleButton) findViewById(R.id.mtog);
		mcheck = (CheckBox) findViewById(R.id.mcheck);
		// Runs before the list is built because it needs only the two switches.
		InitState();

		lstview = (PullToRefreshListView) findViewById(R.id.lstTel);
		lstview.setOnItemClickListener(clickListener);
		lstview.setOnItemLongClickListener(longClickListener);
		lvNews_footer = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		lvNews_foot_more = (TextView) lvNews_footer
				.findViewById(R.id.listview_foot_more);
		lvNews_foot_progress = (ProgressBar) lvNews_footer
				.findViewById(R.id.listview_foot_progress);
		lstview.addFooterView(lvNews_footer);

		lstview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwards the event so the pull-to-refresh view keeps tracking its own state.
				lstview.onScrollStateChanged(view,
						scrollState);
				// An empty list never triggers load-more.
				if (adapter.getCount() == 0)
					return;

				boolean scrollEnd = false;
				// The end is reached when the footer's position equals the last visible one; if
				// the lookup throws, it counts as not at the end.
				try {
					if (view.getPositionForView(lvNews_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {

				}
				int lvDataState = StringUtil.toInt(lstview.getTag());
				// Only MORE starts a load, and setting LOADING first stops further scroll events
				// from requesting the same page again.
				if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
					lstview.setTag(UIHelper.LISTVIEW_DATA_LOADING);
					lvNews_foot_more.setText(com.norlerix.comm.R.string.load_ing);
					lvNews_foot_progress.setVisibility(View.VISIBLE);
					adapter.ShowMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lstview.onScroll(view,
						firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		lstview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				adapter.InitData();
			}
		});
		// This activity is passed in and implements PullAdapterCallBack, the interface for
		// onDataInited and onShowMoreLoad.
		adapter = new AntiHarssAdapter(this, appContext);
		lstview.setAdapter(adapter);
		adapter.InitData();
	}

	private void InitState() {
		AppConfig appConfig = AppConfig.getAppConfig(this);
		String anti_use = appConfig.get("anti_use", "0");
		String anti_sys = appConfig.get("anti_sys", "0");
		// Only the text "1", in any case, counts as on; the default "0" leaves both switches off.
		mtog.setChecked(anti_use.equalsIgnoreCase("1"));
		mcheck.setChecked(anti_sys.equalsIgnoreCase("1"));

		// Listeners are attached after setChecked, so restoring the saved state does not rewrite
		// config or show a toast.
		mtog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AppConfig appConfig = AppConfig.getAppConfig(AntiHarassListActivity.this);
				appConfig.set("anti_use", isChecked ? "1" : "0");
				UIHelper.ToastMessage(AntiHarassListActivity.this, "操作成功");
			}

		});
		mcheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AppConfig appConfig =AppConfig.getAppConfig(AntiHarassListActivity.this);
				appConfig.set("anti_sys", isChecked ? "1" : "0");
				UIHelper.ToastMessage(AntiHarassListActivity.this, "操作成功");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only for request 0 from btnAddClick, when the edit screen set result 1 after an
		// insert.
		if (requestCode == 0 && resultCode == 1) {
			adapter.InitData();
		}
	}

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
		}
	};

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Returning true consumes long presses so that no other handler acts on them.
			return true;
		}
	};

	@Override
	public void onDataInited(boolean suc) {
		try {
			// A finished load leaves the loading state: with no network or on failure the tag goes
			// back to 1, so the next scroll to the end tries again.
			if (StringUtil.toInt(lstview.getTag()) == UIHelper.LISTVIEW_DATA_LOADING)
				lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
			if (suc) {
				// A successful load with no network shows the no-network text and leaves the tag
				// as set above.
				if (!AppContext.isNetworkConnected(appContext)) {
					lvNews_foot_more.setText(R.string.load_nonetwork);
				} else if (adapter.getCount() == 0) {
					lstview.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					lvNews_foot_more.setText(R.string.load_empty);
				} else if (adapter.totalSize == adapter.getCount()) {
					lstview.setTag(UIHelper.LISTVIEW_DATA_FULL);
					lvNews_foot_more.setText(R.string.load_full);
				} else {
					lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
				}
			} else {
				// A failure changes only the footer text.
				lvNews_foot_more.setText(R.string.load_error);
			}

			lvNews_foot_progress.setVisibility(View.GONE);

			// The refresh header shows the update label followed by the current time in
			// AppClient.FlushFormat.
			lstview.onRefreshComplete(getString(com.norlerix.comm.R.string.pull_to_refresh_update)
					+ AppClient.FlushFormat.format(new Date()));
			// Jumps back to the top; after load-more, onShowMoreLoad restores the position.
			lstview.setSelection(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onShowMoreLoad(boolean suc) {
		// The first visible row is saved before onDataInited jumps to the top, so row 18, for
		// example, is still in view after the next page is added.
		int first = lstview.getFirstVisiblePosition();
		onDataInited(suc);
		lstview.setSelection(first);
	}

	public void btnAddClick(View view) {
		Intent intent = new Intent(this, AntiHarassEditActivity.class);
		// Request code 0 links the edit screen's result to onActivityResult.
		startActivityForResult(intent, 0);
	}
}
