/*
 * Runs a live search over call records, with pull-to-refresh and load-more paging in one list.
 * Each keystroke in the key field hands the text to LogSearchAdapter and restarts its load. The
 * adapter reports back through onDataInited and onShowMoreLoad, which set the footer text and the
 * list's tag. That tag is the paging state read by the scroll listener, so a further page is
 * requested only when the footer is visible and the tag says more data is available. Taps open a
 * detail screen, and the execute callback removes an entry after the server confirms a delete.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlerix.adapter.LogSearchAdapter;
import com.norlerix.adapter.PullBaseAdapter;
import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.comm.widget.PullToRefreshListView;
import com.norlerix.dindin.R;
import com.norlerix.model.MissCallDetail;
import com.norlerix.model.MissCallGroup;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * 通话搜索 界面
 * 
 */

public class LogSearchActivity extends BaseActivity implements PullBaseAdapter.PullAdapterCallBack,
		AppClient.HttpCallback {

	public static final String Miss_Call_NewNum_Changed_Action = "Miss_Call_NewNum_Changed_Action";
	private AppContext appContext;
	private PullToRefreshListView lstview;
	private LogSearchAdapter adapter;
	private EditText txtKey;

	private View lvNews_footer;
	private TextView lvNews_foot_more;
	private ProgressBar lvNews_foot_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_logsearch);

		appContext = (AppContext) getApplication();

		txtKey = (EditText) findViewById(R.id.txtKey);
		lstview = (PullToRefreshListView) findViewById(R.id.lstview);
		lstview.setOnItemClickListener(clickListener);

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
				lstview.onScrollStateChanged(view, scrollState);
				// With no rows there is nothing to page, so the footer check is skipped.
				if (adapter.getCount() == 0)
					return;

				boolean scrollEnd = false;
				// Any exception from the position lookup is swallowed, which leaves scrollEnd
				// false and skips loading for this scroll event.
				try {
					if (view.getPositionForView(lvNews_footer) == view
							.getLastVisiblePosition()) {
						scrollEnd = true;
					}
				} catch (Exception e) {

				}

				int lvDataState = StringUtil.toInt(lstview.getTag());
				// 1 = ready for more, 2 = loading
				if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
					// The tag is switched to loading before ShowMore is called, so further scroll
					// events cannot start a second request until onDataInited resets it.
					lstview.setTag(UIHelper.LISTVIEW_DATA_LOADING);
					lvNews_foot_more.setText(com.norlerix.comm.R.string.load_ing);
					lvNews_foot_progress.setVisibility(View.VISIBLE);
					adapter.ShowMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lstview.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		lstview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				adapter.InitData();
			}
		});

		// The adapter is created after the listeners that use it, which is safe because those
		// listeners only read it when an event fires.
		adapter = new LogSearchAdapter(this, appContext);
		lstview.setAdapter(adapter);
		// The list stays hidden until the key field holds at least one character.
		lstview.setVisibility(View.GONE);
		txtKey.addTextChangedListener(textWatcher);
	}

	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is shifted down by one before indexing the adapter. The bounds check
			// rejects anything outside the data rows: with 5 rows, a tap on the footer gives
			// position 6, index 5, and is ignored.
			int index = (position - 1);

			if (index >= 0 && index < adapter.getCount()) {
				MissCallGroup lg = (MissCallGroup) adapter.getItem(index);
				Intent intent = new Intent(LogSearchActivity.this
						.getApplicationContext(), MissCallDetailActivity.class);
				intent.putExtra("CallInTel", lg.CallInTel);
				intent.putExtra("TelPlace", lg.TelPlace);
				intent.putExtra("UserName", lg.UserName);
				intent.putExtra("UserId", lg.UserId);

				startActivity(intent);
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			// The text is read from txtKey, not from the callback arguments. Clearing the field
			// hides the list but still reloads with an empty key.
			String strKey = txtKey.getText().toString();
			lstview.setVisibility(strKey.length() > 0 ? View.VISIBLE
					: View.GONE);
			adapter.strKey = strKey;
			adapter.InitData();
		}
	};

	@Override
	public void onDataInited(boolean isSuc) {
		try {
			// 加载结束：无网络或失败时回到1，再次滑到底部时重试
			if (StringUtil.toInt(lstview.getTag()) == UIHelper.LISTVIEW_DATA_LOADING)
				lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
			// The checks run in order: no network, then no rows, then every row loaded, otherwise
			// more to load. For example, with totalSize 20, 20 loaded rows give the full state and
			// 10 give the more state.
			if (isSuc) {
				if (!AppContext.isNetworkConnected(appContext))// 没有网络--无信息
				{
					lvNews_foot_more.setText(R.string.load_nonetwork);
				} else if (adapter.getCount() == 0)// 服务端为空--无信息
				{
					lstview.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					lvNews_foot_more.setText(R.string.load_empty);
				} else if (adapter.totalSize == adapter.getCount())// 加载完成--无信息
				{
					lstview.setTag(UIHelper.LISTVIEW_DATA_FULL);
					lvNews_foot_more.setText(R.string.load_full);
				} else
					lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);// 等待--点击加载更多
			} else {
				lvNews_foot_more.setText(R.string.load_error);
			}
			lvNews_foot_progress.setVisibility(View.GONE);
			// Ends the pull-to-refresh animation and labels it with the current time in
			// AppClient.FlushFormat.
			lstview.onRefreshComplete(getString(com.norlerix.comm.R.string.pull_to_refresh_update)
					+ AppClient.FlushFormat.format(new Date()));
			// Jumps to the top after every load, which onShowMoreLoad then overrides.
			lstview.setSelection(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onShowMoreLoad(boolean suc) {
		// 加载更多后停在原来的位置
		int first = lstview.getFirstVisiblePosition();
		onDataInited(suc);
		// This runs after onDataInited, so it undoes the jump to position 0 that onDataInited
		// makes.
		lstview.setSelection(first);
	}

	/**
	 * 删除未接来电回调
	 */
	@Override
	public void execute(HashMap<String, String> params, JSONObject jobj) {
		// If "method" is absent, the equalsIgnoreCase call throws, and the catch shows the failure
		// toast.
		String method = params.get("method");
		try {
			if (method.equalsIgnoreCase("removemisscall") && jobj != null
					&& jobj.getBoolean("state")) {
				String telnum = params.get("telnum");
				String userId = params.get("userId");
				// The stored detail record is removed before the adapter row, and the list is then
				// refreshed to show the change.
				MissCallDetail.Remove(this, userId, telnum);
				adapter.RemoveItem(telnum);
				adapter.notifyDataSetChanged();
				UIHelper.ToastMessage(this, R.string.com_str_remove_suc);
			} else {
				UIHelper.ToastMessage(this, R.string.com_str_remove_faild);
			}
		} catch (Exception e) {
			e.printStackTrace();
			UIHelper.ToastMessage(this, R.string.com_str_remove_faild);
		}
	}

	@Override
	protected void onDestroy() {
		// The keyboard is hidden while txtKey still has a window token, before super.onDestroy
		// runs.
		HideKeyBord();
		super.onDestroy();
	}

	private void HideKeyBord() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(txtKey.getWindowToken(), 0);
		}
	}

	public void CancleClick(View v) {
		finish();
	}
}
