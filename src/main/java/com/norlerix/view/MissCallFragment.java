/*
 * Shows the signed-in user's missed calls grouped by number in a pull-to-refresh list that loads
 * further pages when the footer scrolls into view. MissCallAdapter does the loading, and the
 * fragment passes itself to it as the callback. The list's tag holds the paging state: the scroll
 * listener moves it to loading, and onDataInited sets it again from the result. Two broadcast
 * receivers, registered in onCreate and released in onDestroy, either reload everything or lower
 * one number's new-call count. A long press asks for confirmation and sends a server request to
 * delete a number's group, and execute removes it locally once the server reports success.
 */
package com.norlerix.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.norlerix.adapter.MissCallAdapter;
import com.norlerix.adapter.PullBaseAdapter;
import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.MissCallDataUtil;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.comm.widget.PullToRefreshListView;
import com.norlerix.dindin.R;
import com.norlerix.model.MissCallDetail;
import com.norlerix.model.MissCallGroup;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MissCallFragment extends Fragment implements
        PullBaseAdapter.PullAdapterCallBack, AppClient.HttpCallback {
    /**
     * Action that myNewReceiver listens for; its senders put the number in the "telNum" extra and
     * the amount to subtract in "change_count".
     */
    public static final String Miss_Call_NewNum_Changed_Action = "Miss_Call_NewNum_Changed_Action";
    private PullToRefreshListView lstview;
    private MissCallAdapter adapter;

    private TextView lvNews_foot_more;
    private ProgressBar lvNews_foot_progress;
    private View lvNews_footer;
    /**
     * Reloads the whole list when the missed-call data changes, and clears the "fix_no_read"
     * setting because the new entries are now on screen.
     */
    private BroadcastReceiver myFixedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                adapter.InitData();
                AppConfig.getAppConfig(appContext).set("fix_no_read", "0");
                Log.d("MissCallFragment", "收到新消息开始更新");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Lowers the new-call count of one number in place, without a reload.
     */
    private BroadcastReceiver myNewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String telNum = intent.getStringExtra("telNum");
                // A missing extra gives 0, so the adapter is asked to subtract nothing.
                int change_count = intent.getIntExtra("change_count", 0);
                adapter.subNewbyTel(telNum, change_count);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set in onCreate; both receivers and onDataInited use it, so they rely on onCreate having run
     * first.
     */
    private AppContext appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (AppContext) getActivity().getApplication();
        setHasOptionsMenu(true);
        // Registering here is paired with unregistering in onDestroy, so the receivers stay active
        // only while the fragment exists, even when its view is gone.
        IntentFilter myFixedFilter = new IntentFilter();
        myFixedFilter.addAction(MissCallDataUtil.Fixed_Info_Changed_Action);
        getActivity().registerReceiver(myFixedReceiver, myFixedFilter);

        IntentFilter myNewFilter = new IntentFilter();
        myNewFilter.addAction(Miss_Call_NewNum_Changed_Action);
        getActivity().registerReceiver(myNewReceiver, myNewFilter);

        AppConfig.getAppConfig(getActivity().getApplicationContext()).set("fix_no_read", "0");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(myFixedReceiver);
        getActivity().unregisterReceiver(myNewReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_misscall, container, false);
        lstview = (PullToRefreshListView) view.findViewById(R.id.lstview);
        lstview.setOnItemClickListener(clickListener);
        lstview.setOnItemLongClickListener(longClickListener);

        // The footer is inflated with no parent and then attached to the list, so its text and
        // progress bar can show the paging state.
        lvNews_footer = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvNews_foot_more = (TextView) lvNews_footer.findViewById(R.id.listview_foot_more);
        lvNews_foot_progress = (ProgressBar) lvNews_footer.findViewById(R.id.listview_foot_progress);
        lstview.addFooterView(lvNews_footer);
        lstview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The event is also forwarded to the list itself so its pull-to-refresh header
                // keeps working.
                lstview.onScrollStateChanged(view, scrollState);

                if (adapter.getCount() == 0)
                    return;

                boolean scrollEnd = false;
                try {
                    // The end counts as reached only when the footer row is the last visible row;
                    // if the lookup throws, the scroll is treated as not at the end.
                    if (view.getPositionForView(lvNews_footer) == view
                            .getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                    scrollEnd = false;
                }

                // The tag is parsed to a number; a new page is fetched only in the MORE state.
                int lvDataState = StringUtil.toInt(lstview.getTag());
                if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
                    // Moving to LOADING first means further scroll events do not start a second
                    // ShowMore until the result resets the tag.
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
        // The adapter is created here, after the list exists, and is given this fragment for its
        // callbacks.
        adapter = new MissCallAdapter(this, appContext);
        lstview.setAdapter(adapter);
        adapter.InitData();
        return view;
    }

    /**
     * Ends a load by setting the paging tag and footer text from the result, then finishing the
     * refresh header with the current time.
     */
    public void onDataInited(boolean suc) {
        try {
            // A finished load leaves the loading state: with no network or on failure the tag goes
            // back to 1, so the next scroll to the end tries again.
            if (StringUtil.toInt(lstview.getTag()) == UIHelper.LISTVIEW_DATA_LOADING)
                lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
            // With a network and results, the tag comes from the counts: for example, totalSize 45
            // with 20 rows shown stays MORE, while 45 of 45 becomes FULL and no row at all becomes
            // EMPTY.
            if (suc) {
                if (!AppContext.isNetworkConnected(appContext))
                    lvNews_foot_more.setText(R.string.load_nonetwork);
                else if (adapter.getCount() == 0) {
                    lstview.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
                    lvNews_foot_more.setText(R.string.load_empty);
                } else if (adapter.totalSize == adapter.getCount()) {
                    lstview.setTag(UIHelper.LISTVIEW_DATA_FULL);
                    lvNews_foot_more.setText(R.string.load_full);
                } else {
                    lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
                }
            } else
                lvNews_foot_more.setText(R.string.load_error);

            // The progress bar is hidden in every case, the failure case included.
            lvNews_foot_progress.setVisibility(View.GONE);

            lstview.onRefreshComplete(getString(
                    com.norlerix.comm.R.string.pull_to_refresh_update)
                    + AppClient.FlushFormat.format(new Date()));
            // This also runs after a "show more" load; onShowMoreLoad then restores the position.
            lstview.setSelection(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extra pages are handled like a full reload, but the list stays where the user was.
     */
    public void onShowMoreLoad(boolean suc) {
        // Read before onDataInited scrolls back to the top.
        int first = lstview.getFirstVisiblePosition();
        onDataInited(suc);
        lstview.setSelection(first);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // The list positions are one ahead of the adapter's: list position 3 is adapter item
            // 2.
            position = position - 1;

            // Rows outside the adapter, such as the footer, are ignored.
            if (position < 0 || position >= adapter.getCount())
                return;

            MissCallGroup group = (MissCallGroup) adapter.getItem(position);
            Intent intent = new Intent(getActivity(), MissCallDetailActivity.class);

            intent.putExtra("CallInTel", group.CallInTel);
            intent.putExtra("TelPlace", group.TelPlace);
            intent.putExtra("UserName", group.UserName);
            intent.putExtra("UserId", group.UserId);
            startActivity(intent);
        }
    };

    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                position = position - 1;
                if (position < 0)
                    return false;

                if (position >= adapter.getCount())
                    return false;

                final MissCallGroup group = (MissCallGroup) adapter.getItem(position);

                String content = getResources().getString(R.string.miss_call_delete_content);
                String title = getResources().getString(R.string.miss_call_delete_title);

                // The number fills the placeholder in the confirmation text.
                String resMsg = String.format(content, group.CallInTel);
                UIHelper.ShowMessage(getActivity(), title, resMsg,
                        UIHelper.MessageType.Quest, new UIHelper.CallBack() {
                            @Override
                            public void OnClick(UIHelper.CloseType closeType) {
                                // Any way of closing the dialog other than Submit leaves the entry
                                // in place.
                                if (closeType == UIHelper.CloseType.Submit) {
                                    AppContext appContext = (AppContext) getActivity().getApplication();
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    // "group" asks the server to remove all missed calls for this
                                    // number, and the reply goes to execute.
                                    params.put("rtype", "group");
                                    params.put("telnum", group.CallInTel);
                                    AppClient.SendRequest(appContext, "removemisscall",
                                            params, MissCallFragment.this, true);
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Consumed, so no item click opens the detail page under the delete dialog.
            return true;
        }
    };

    @Override
    public void execute(HashMap<String, String> params, JSONObject json) {
        String method = params.get("method");
        try {
            // A null reply, a false state or a missing state counts as failure; a missing state
            // throws and ends in the catch, which shows the same failure message.
            if (method.equalsIgnoreCase("removemisscall") && json != null && json.getBoolean("state")) {
                String telnum = params.get("telnum");
                // AppClient put the signed-in "userId" into params with the request.
                String userId = params.get("userId");
                // Local records are removed first, then the grouped row, and the list is redrawn
                // so the row disappears.
                MissCallDetail.Remove(getActivity(), userId, telnum);
                adapter.RemoveItem(telnum);
                adapter.notifyDataSetChanged();
                UIHelper.ToastMessage(getActivity(), R.string.com_str_remove_suc);
            } else {
                UIHelper.ToastMessage(getActivity(),
                        R.string.com_str_remove_faild);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UIHelper.ToastMessage(getActivity(),
                    R.string.com_str_remove_faild);
        }
    }

    public void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause, so each visible stretch is counted once.
        MobclickAgent.onPageStart("MissCallFragment");
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MissCallFragment");
    }
}
