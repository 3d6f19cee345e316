/*
 * Lets the user browse, search, preview and choose an item, then registers the choice with the
 * server and returns it to the caller. The list is a PullToRefreshListView fed by
 * DindinSltAdapter. The adapter reports loads back through onDataInited and onShowMoreLoad. The
 * list's tag holds the paging state that connects the scroll listener and these callbacks. The
 * chosen item lives in dfmodel: it starts from the "df" extra, changes on item clicks, and goes
 * back as the "df" result after the server confirms.
 */
package com.norlerix.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlerix.adapter.DindinSltAdapter;
import com.norlerix.adapter.PullBaseAdapter;
import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.BaseActivity;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.MediaUtil;
import com.norlerix.comm.util.StringUtil;
import com.norlerix.comm.widget.PullToRefreshListView;
import com.norlerix.dindin.R;
import com.norlerix.model.DindinyuInfo;
import com.norlerix.model.UserInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class DindinSltPage extends BaseActivity implements PullBaseAdapter.PullAdapterCallBack{

	private PullToRefreshListView lstview;//音频列表
	private View lvNews_footer;		 //加载视图控件
	private TextView lvNews_foot_more;	 //拉数显示
	private ProgressBar lvNews_foot_progress;//加载进度
	
	private DindinSltAdapter adapter;	//绑定适配器
	private MediaUtil mediaUtil;
	private AppContext appContext;
	
	private EditText txtKey;    //搜索词
	private ImageView btnSearch;  //搜索控件
	private Button btnCle; //回退
	private Button btnSlt; //选择
	/**
	 * The current choice; null when no "df" extra was passed and nothing has been clicked yet.
	 */
	public  DindinyuInfo dfmodel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_slt_din);
		appContext = (AppContext)getApplication();
		
		Serializable df = getIntent().getSerializableExtra("df");
		if(df!=null)
			dfmodel = (DindinyuInfo)df;
		
		LayoutInflater inflater = this.getLayoutInflater();
		
		txtKey = (EditText)this.findViewById(R.id.txtKey);
		
		//搜索按钮
		btnSearch = (ImageView)this.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(OnSearchClick);
		
		
		//选择
		btnSlt = (Button)this.findViewById(R.id.btnSlt);
		btnSlt.setOnClickListener(OnSelectClick);
		
		//取消
		btnCle = (Button)this.findViewById(R.id.btnCle);
		btnCle.setOnClickListener(OnCancleClick);
		
		//播放控件
		mediaUtil = new MediaUtil(this);
		
		//定义绑定View
		lstview = (PullToRefreshListView)this.findViewById(R.id.lstSound);
		lstview.setOnItemClickListener(clickListener);
		
		lvNews_footer = inflater.inflate(R.layout.listview_footer, null);
		lvNews_foot_more = (TextView) lvNews_footer.findViewById(R.id.listview_foot_more);
		
		lvNews_foot_progress = (ProgressBar) lvNews_footer.findViewById(R.id.listview_foot_progress);
		// The footer row shows the load-more status text and spinner that the scroll listener and
		// onDataInited update.
		lstview.addFooterView(lvNews_footer);
		
		//滑动刷新处理
		lstview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// Forwarded first so the pull-to-refresh widget keeps its own scroll handling.
				lstview.onScrollStateChanged(view, scrollState);
				if(adapter.getCount() == 0)return;
				
				boolean scrollEnd = false;
				try {
					// Reaching the end means the footer is the last visible row; if the footer's
					// position cannot be found, the list counts as not at the end.
					if(view.getPositionForView(lvNews_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} 
				catch (Exception e) {
					scrollEnd = false;
				}
				
				//数据状态：1 可加载更多，2 加载中
				int lvDataState = StringUtil.toInt(lstview.getTag());
				// Only the "more" state triggers a load. Switching to "loading" first stops
				// repeated scroll events from calling ShowMore again before the adapter reports
				// back.
				if(scrollEnd && lvDataState==UIHelper.LISTVIEW_DATA_MORE){
					lstview.setTag(UIHelper.LISTVIEW_DATA_LOADING);
					lvNews_foot_more.setText(com.norlerix.comm.R.string.load_ing);
					lvNews_foot_progress.setVisibility(View.VISIBLE);
					adapter.ShowMore();
					
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lstview.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				
			}
		});
		
		//刷新
		lstview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				adapter.InitData();
			}
		});
		
		//音频适配器
		adapter = new DindinSltAdapter(appContext,this,this);
		lstview.setAdapter(adapter);
		
		//初始化此对象
		adapter.InitData();
		
	}

	//取消
	private View.OnClickListener OnCancleClick= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	//搜索
	private View.OnClickListener OnSearchClick= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			adapter.EnterSearch(txtKey.getText().toString());
		}
	};
	
	
	//选择
	private View.OnClickListener OnSelectClick= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// Without a chosen item nothing is sent.
			if(dfmodel==null)return;
			
			UserInfo myUser = UserInfo.getInstall(appContext);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("enumber", myUser.Enumber);
			params.put("id",dfmodel.getdId());
			params.put("typeId", "1");
			// Sends the user's number, the item id and a fixed type "1"; callback handles the
			// reply.
			AppClient.SendRequest(appContext, "setdindin", params, callback, true);
		}
	};
	
	private AppClient.HttpCallback callback = new AppClient.HttpCallback() {
		
		@Override
		public void execute(HashMap<String, String> params, JSONObject json) 
		{
			// A null reply does nothing and leaves the page open.
			if(json!=null)
			{
				try {
					boolean state = json.getBoolean("state");
					if(state)
					{
						UIHelper.ToastMessage(DindinSltPage.this, R.string.din_cnt_set_suc);
						Intent it = new Intent();
						it.putExtra("df", dfmodel);
						// The result is set only when the server reports success, so the caller
						// gets the new choice only after it is stored remotely.
						setResult(RESULT_OK, it);
						finish();
					}
					else
					{
						UIHelper.ToastMessage(DindinSltPage.this, R.string.din_cnt_set_fail);
					}
					
				} 
				catch (Exception e) 
				{
					// Reached when the reply lacks a boolean "state" or parsing fails.
					UIHelper.ShowMessage(DindinSltPage.this, R.string.request_app_error);
				}
			}
		}
	};
	
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() 
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
		{
			// List positions are one higher than adapter indices, e.g. position 3 selects item 2.
			// Position 0 and the footer, which falls past the adapter's count, are ignored.
			int index = arg2 - 1;
			if(index < 0 || index >= adapter.getCount())
			{
				return;
			}
			
			SetDefault(index);
		}
	};
	
	//设置默认选项
	public void SetDefault(int position)
	{
		DindinyuInfo mymodel = (DindinyuInfo)adapter.getItem(position);
		if(mymodel!=null)
		{
			dfmodel= mymodel;
			// Refreshes the rows so they reflect the new dfmodel.
			adapter.notifyDataSetChanged();
		}
	}
	
	//开始播放语音
	public void StartPlay(DindinyuInfo model)
	{
		// Any current playback stops first, so only one clip plays at a time.
		StopPlay();
		
		if(model!=null)
		{
			// The clip address is the server host joined to the item's relative path.
			String fileName = AppClient.getHostUrl(appContext) + "/" + model.getdUrl();
			mediaUtil.startPlaying(fileName, true, DindinSltPage.this,null);
		}
	}
	
	//停止播放语音
	private void StopPlay()
	{
		if(mediaUtil!=null)
		{
			if (mediaUtil.isPlaying()) 
			{
				mediaUtil.stopPlaying();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Playback never continues once the page leaves the foreground.
		StopPlay();
	}

	@Override
	public void onDataInited(boolean suc) 
	{
		try
		{
			//加载结束：无网络或失败时回到1，再次滑到底部时重试
			if(StringUtil.toInt(lstview.getTag())==UIHelper.LISTVIEW_DATA_LOADING)
				lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
			if(suc)
			{
				// With no network, the tag stays "more" and only the footer text changes.
				if(!AppContext.isNetworkConnected(appContext)){
					lvNews_foot_more.setText(R.string.load_nonetwork);
				}
				else
				{
					//数据状态：4 无数据，3 已全部加载，1 可加载更多
					if(adapter.getCount()==0){
						lstview.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
						lvNews_foot_more.setText(R.string.load_empty);
					}
					else if(adapter.totalSize == adapter.getCount())
					{
						lstview.setTag(UIHelper.LISTVIEW_DATA_FULL);
						lvNews_foot_more.setText(R.string.load_full);
					}
					else
					{
						lstview.setTag(UIHelper.LISTVIEW_DATA_MORE);
					}
				}
				
			}
			else
			{
				lvNews_foot_more.setText(R.string.load_error);
			}
			
			lvNews_foot_progress.setVisibility(View.GONE);
			lstview.onRefreshComplete(getString(com.norlerix.comm.R.string.pull_to_refresh_update)+ AppClient.FlushFormat.format(new Date()));
			// Every load scrolls back to the top; onShowMoreLoad undoes this for paging.
			lstview.setSelection(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onShowMoreLoad(boolean suc) {
		//加载更多后停在原来的位置
		int first = lstview.getFirstVisiblePosition();
		onDataInited(suc);
		lstview.setSelection(first);
	}
	
	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy while txtKey's window token is still available.
		HideKeyBord();

		super.onDestroy();
	}
	
	//隐藏键盘
	private void HideKeyBord()
	{
		InputMethodManager imm = (InputMethodManager ) getSystemService(INPUT_METHOD_SERVICE);
		if(imm!=null)
		{
			imm.hideSoftInputFromWindow(txtKey.getWindowToken(), 0);
		}
	}
}
