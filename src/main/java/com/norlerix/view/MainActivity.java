/*
 * Hosts the app's main screen: a two-page ViewPager with matching tab labels, a drop-down menu
 * popup and a share action. onCreate builds the pages, starts the startup helpers and a background
 * thread that writes a share image to the cache, and registers a receiver so other components can
 * switch tabs by broadcast. Tab state is kept in step from three paths (swipe, tab click,
 * broadcast), and each path ends in SetTab. The receiver registered in onCreate is unregistered in
 * onDestroy, so those two must stay paired.
 */
package com.norlerix.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.android.pushservice.PushManager;
import com.norlerix.adapter.TabPagerAdapter;
import com.norlerix.app.AppClient;
import com.norlerix.app.AppContext;
import com.norlerix.app.BackTask;
import com.norlerix.app.BaseFragmentActivity;
import com.norlerix.app.InitHelper;
import com.norlerix.app.MissCallDataUtil;
import com.norlerix.app.SysInitAsyncTask;
import com.norlerix.app.UIHelper;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.dindin.R;
import com.norlerix.model.UserInfo;
import com.norlerix.share.OnekeyShare;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BaseFragmentActivity {
	private static final String FILE_NAME = "pic_beauty_on_sofa.jpg";
	/**
	 * Static handle to the most recently created instance, assigned in onCreate and never cleared
	 * here.
	 */
	public static MainActivity Install;

    /**
     * Cache path of the share image; stays null until the background thread in onCreate assigns
     * it, and is reset to null if writing the image fails.
     */
    public static String TEST_IMAGE;
    public static String TEST_IMAGE_URL;

	private ViewPager mTabPager;
	private TextView tably, tabms;
	private TabPagerAdapter adapter;
	private ArrayList<Fragment> fragmentsList;
	private ImageView mainmenu;
	private PopupWindow popupWindow;
	private SysInitAsyncTask asyncTask;

	private DindinyuFragment greetFrag;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first press
	 * always shows the toast.
	 */
	private long touchTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_main);
        Install=this;
		mainmenu = (ImageView) findViewById(R.id.mainmenu);

        // 初始化测试图
        new Thread() {
            @Override
            public void run() {
                TEST_IMAGE_URL=AppClient.getHostUrl(MainActivity.this)+ "/upload/image/wly_share.jpg";
                initImagePath();
            }
        }.start();

		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		tably = (TextView) findViewById(R.id.tably);
		tabms = (TextView) findViewById(R.id.tabms);

		MissCallFragment misscallFrag = new MissCallFragment();
		greetFrag = new DindinyuFragment();

		// List order fixes the page indices: 0 is the missed-call page and 1 the greeting page,
		// matching the indices given to the tab listeners and SetTab.
		fragmentsList = new ArrayList<Fragment>();
		fragmentsList.add(misscallFrag);
		fragmentsList.add(greetFrag);
		adapter = new TabPagerAdapter(getSupportFragmentManager(),
				fragmentsList);

		mTabPager.setAdapter(adapter);

		mTabPager.setCurrentItem(0);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());

		tably.setOnClickListener(new MyOnClickListener(0));
		tabms.setOnClickListener(new MyOnClickListener(1));

		// 初始化呼叫服务
		AppContext appContext = (AppContext) this.getApplication();
		MissCallDataUtil myMissUtil = new MissCallDataUtil(appContext);
		myMissUtil.doInitMethod();

		InitMenu();

		asyncTask = new SysInitAsyncTask(this);
		asyncTask.execute(0);
		BackTask.actionStart(this);
		// Push: 初始化Push服务
		PushManager.startWork(getApplicationContext(),
				0, "YOUR_BAIDU_PUSH_API_KEY");

		//启动接口异步线程
		AppContext context = (AppContext) this.getApplication();
		InitHelper initHelper = new InitHelper(context);
		initHelper.startLoad();

        // Any broadcast with this action and an int extra "index" switches the visible tab through
        // myTabChangedReceiver.
        IntentFilter myTabFilter = new IntentFilter();
        myTabFilter.addAction("Tab_Changed_Action");
        registerReceiver(myTabChangedReceiver, myTabFilter);

        showNotice();
	}

    /**
     * Opens NoticeActivity at most once: the flag is set to "1" before the activity starts, and
     * only while today is before the parsed end date. A parse or config failure is printed and
     * ignored.
     */
    private void showNotice(){
        try {
            AppConfig mConfig = AppConfig.getAppConfig(this);
            String status = mConfig.get("key_notice", "0");
            String endTime = "2015/02/27";

            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd",
                    Locale.CHINA);
            Date edt = df.parse(endTime);
            Date dtnow = new Date();
            if (status.equalsIgnoreCase("0") && dtnow.before(edt)) {
                mConfig.set("key_notice", "1");
                Intent intent = new Intent(this, NoticeActivity.class);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Deletes any existing file so the image is rewritten from the drawable on each call, then
	 * compresses it as JPEG at quality 100. Any Throwable, including a missing cache path or a
	 * failed write, leaves TEST_IMAGE null, so sharing goes ahead without an image path.
	 */
	private void initImagePath() {
		try {
			String cachePath = cn.sharesdk.framework.utils.R
					.getCachePath(this, null);
			TEST_IMAGE = cachePath + FILE_NAME;
			File file = new File(TEST_IMAGE);
			if(file.exists()){
				file.delete();
			}
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(),
                        R.drawable.share);
				FileOutputStream fos = new FileOutputStream(file);
				try {
					pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			TEST_IMAGE = null;
		}
	}

	/**
	 * ViewPager切换监听类
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int pos) {
			// Playback on the greeting page is stopped on every page change before the tab
			// highlight is updated.
			greetFrag.StopPlay();
			SetTab(pos);
		}
	}

	/**
	 * Tab按钮监听类
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page index this listener selects; 0 or 1 per the fragment order in onCreate.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mTabPager.setCurrentItem(index);
			SetTab(index);
		}
	}

	/**
	 * Highlights the tab for pos and resets the other one; any pos other than 0 or 1 leaves both
	 * backgrounds unchanged.
	 */
	private void SetTab(int pos) {
		switch (pos) {
		case 0:
			tably.setBackgroundResource(R.drawable.main_tab_pressed);
			tabms.setBackgroundResource(R.drawable.main_tab_nomal);
			break;
		case 1:
			tabms.setBackgroundResource(R.drawable.main_tab_pressed);
			tably.setBackgroundResource(R.drawable.main_tab_nomal);
			break;
		}
	}

	/**
	 * The menu button is disabled in MenuClick and only re-enabled 200 ms after the popup is
	 * dismissed.
	 */
	private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			Handler handler = new Handler();
			handler.postDelayed(AnimDismiss, 200);
		}
	};
	private Runnable AnimDismiss = new Runnable() {
		@Override
		public void run() {
			mainmenu.setEnabled(true);
		}
	};

	/**
	 * Builds the popup once; later MenuClick calls reuse this window. The user label is filled
	 * from UserInfo at this point and is not refreshed afterwards.
	 */
	private void InitMenu() {
		View view = LayoutInflater.from(this).inflate(R.layout.panel_menu, null);

		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		AppContext appContext = (AppContext) this.getApplication();
		UserInfo myUser = UserInfo.getInstall(appContext);
		TextView txt_uname = (TextView) view.findViewById(R.id.txt_uname);
		txt_uname.setText(myUser.Enumber);

		view.findViewById(R.id.sys_menu_share).setOnClickListener(
				btnShareListener);
		view.findViewById(R.id.sys_menu_editpwd).setOnClickListener(
				btnChangePwdListener);

		view.findViewById(R.id.sys_menu_help).setOnClickListener(
				btnHelpclClickListener);
		view.findViewById(R.id.sys_menu_about).setOnClickListener(
				btnAboutClickListener);
		view.findViewById(R.id.sys_menu_lyset).setOnClickListener(
				btnLySetListener);

		// A non-focusable popup that is outside-touchable and has a background drawable is
		// dismissed by touches outside it, which then triggers dismissListener.
		popupWindow.setFocusable(false);
		popupWindow.setOnDismissListener(dismissListener);

		popupWindow.setOutsideTouchable(true);
		// 设置背景色
		Resources res = getResources();
		popupWindow.setBackgroundDrawable(new BitmapDrawable(res));
		popupWindow.update();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		return false;
	}

	public View.OnClickListener btnShareListener = new View.OnClickListener() {
		public void onClick(View v) {
			showShare(false, null, false);
		}
	};


	public View.OnClickListener btnChangePwdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, EditPwdActivity.class);
			MainActivity.this.startActivity(intent);
		}
	};

	// 帮助点击事件
	public View.OnClickListener btnHelpclClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			UIHelper.ShowMessage(MainActivity.this, R.string.lbl_panel_menu_help,
					R.string.help_msg, UIHelper.MessageType.Prompt, null);
		}

	};

	// 关于信息
	public View.OnClickListener btnAboutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, AboutActivity.class);
			startActivity(intent);

		}
	};

	// 留言提醒设置
	public View.OnClickListener btnLySetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, ModulActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Disables the button before showing the popup, so it cannot be opened again until the delayed
	 * re-enable after dismissal. The popup is shown below the button, shifted 10 pixels right.
	 */
	public void MenuClick(View view) {
		mainmenu.setEnabled(false);
		popupWindow.showAsDropDown(mainmenu, 10, 0);
	}

	public void SearchClick(View view) {
		Intent intent = new Intent(MainActivity.this, LogSearchActivity.class);
		MainActivity.this.startActivity(intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// popupWindow is nulled only when it was showing; otherwise the field keeps its reference.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(myTabChangedReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Exit needs two back presses within 2000 ms; auto-repeated key events (repeat count above
		// 0) fall through to the default handling. Example: a press at 10000 with touchTime 0
		// gives a gap of 10000, so the toast shows and touchTime becomes 10000; a press at 11500
		// gives a gap of 1500, so the home screen opens and the activity finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// 停止播放
			greetFrag.StopPlay();

			long currentTime = System.currentTimeMillis();
			if ((currentTime - touchTime) >= 2000) {
				Toast.makeText(this, R.string.notity_exit_alert,
                        Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			} else {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startActivity(startMain);
				finish();
			}
			// The back press is consumed here, so the default back behaviour never runs for a
			// non-repeated press.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Configures the share SDK and opens its share UI with a fixed title, text and link, plus the
	 * cached image path. That path may still be null if initImagePath has not finished or has
	 * failed.
	 */
	private void showShare(boolean gridView, final String platform,
			final boolean silent) {
        String siteUrl="http://a.app.qq.com/o/simple.jsp?pkgname=com.norlerix.dindin";

        String apkUrl=siteUrl;
        // 分享文字
	    Resources res = getResources();
	    // The comment text is the localized share message followed by the app link.
	    String strcmt = res.getString(R.string.sys_str_share_msg) + apkUrl;

		// Connect timeout 5000 and read timeout 10000 are set on every share call, right after SDK
		// initialisation and before the OnekeyShare is built.
		ShareSDK.initSDK(this);
		ShareSDK.setConnTimeout(5000);
		ShareSDK.setReadTimeout(10000);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
        oks.setNotification(R.drawable.logo, getString(R.string.app_name));

		oks.setTitle(getString(R.string.share));
		oks.setTitleUrl(siteUrl);
		oks.setText("微留言可以设置个性化问候语、漏话语音留言、漏话消息提示。"+apkUrl+"很不错哦。");
		oks.setImagePath(TEST_IMAGE);
		oks.setUrl(siteUrl);
        oks.setComment(strcmt);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(siteUrl);
		oks.show(this);
	}

    //广播
    private BroadcastReceiver myTabChangedReceiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "index" extra falls back to the first tab.
            int index = intent.getIntExtra("index",0);
            mTabPager.setCurrentItem(index);
            SetTab(index);
        }
    };
}
