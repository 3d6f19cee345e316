package com.norlerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlerix.app.AppClient;
import com.norlerix.comm.util.AppConfig;
import com.norlerix.comm.util.DBHelper;
import com.norlerix.comm.util.MD5;
import com.norlerix.dindin.R;
import com.norlerix.sutil.LoginUtil;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the server stand-in on localhost with the app's settings pointed at it, and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected AppServer server;
	protected Application app;
	protected AppConfig config;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 takes a free port, and each test gets its own empty temp directory.
		server = new AppServer(0, Files.createTempDirectory("server").toFile());
		server.start();
		config = AppConfig.getAppConfig(app);
		config.set("DF_CONF_URL", server.getConfigUrl());
		config.set("DF_HOST_URL", server.getHostUrl());
		DBHelper.Init(app, R.raw.mydata, true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main thread's tasks, delayed ones too, until the condition holds (10 s at most). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms is about 10 s.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		// One last check, so a condition met during the final sleep still passes.
		assertTrue("timed out", condition.call());
	}

	/** Lets background requests answer and the main thread handle them. */
	protected void settle() throws Exception {
		// A fixed wait of about 300 ms with no condition.
		for (int i = 0; i < 15; i++) {
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			Thread.sleep(20);
		}
	}

	/** Scrolls the list to the position and lets it settle, as a finished fling does. */
	protected void scrolled(ListView list, int position) throws Exception {
		list.setSelection(position);
		settle();
		// The idle state is reported after settle(), so the new position is already applied.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Creates an account on the stand-in through its own register methods; returns the user id. */
	protected String signUp(String tel, String pwd) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tel", tel);
		AppClient.SendRequest(app, "regget", params, null);
		params = new HashMap<String, String>();
		params.put("check", server.lastCode(tel));
		params.put("uname", tel);
		// The password goes out as lowercase hex MD5, as the app sends it.
		params.put("upwd", MD5.getMD5(pwd));
		JSONObject json = AppClient.SendRequest(app, "regcheck", params, null);
		return json.getJSONObject("result").getString("userid");
	}

	/** Signs in through the app's LoginUtil, as the login screen does. */
	protected String signIn(String tel, String pwd) throws Exception {
		String userId = signUp(tel, pwd);
		LoginUtil.ajaxLogin(app, null, tel, MD5.getMD5(pwd));
		// Login answers asynchronously. A saved userId marks it as finished.
		waitFor(() -> config.get("userId", "").length() > 0);
		return userId;
	}

	/** The first column of the first row that the query gives on the app's database. */
	protected int dbInt(String sql, String... args) {
		SQLiteDatabase db = DBHelper.GetDataBase(app);
		Cursor c = db.rawQuery(sql, args);
		// The query must return a row. Otherwise getInt fails.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	protected <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.performClick());
	}

	/** Clicks the view whose android:onClick names handler (for the layouts' controls without an id). */
	protected void clickHandler(Activity activity, String handler) throws Exception {
		View view = withHandler(activity.getWindow().getDecorView(), handler);
		assertTrue(handler, view != null && view.performClick());
	}

	private static View withHandler(View view, String handler) throws Exception {
		// Reads the framework's private listener fields, so this depends on View's internals.
		Field info = View.class.getDeclaredField("mListenerInfo");
		info.setAccessible(true);
		Object listeners = info.get(view);
		if (listeners != null) {
			Field click = listeners.getClass().getDeclaredField("mOnClickListener");
			click.setAccessible(true);
			Object listener = click.get(listeners);
			// The class that android:onClick attributes use. Other listeners are skipped.
			if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")) {
				Field name = listener.getClass().getDeclaredField("mMethodName");
				name.setAccessible(true);
				if (handler.equals(name.get(listener)))
					return view;
			}
		}
		// Depth first: the first matching view in child order wins.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withHandler(((ViewGroup) view).getChildAt(i), handler);
				if (found != null)
					return found;
			}
		return null;
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected String string(int id, Object... args) {
		return app.getString(id, args);
	}

	/** The message of the newest dialog: an AlertDialog's, or the app's own alert's txtMsg. */
	protected String lastMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when there is no dialog, or when it has no txtMsg view.
		if (dialog == null)
			return null;
		if (dialog instanceof AlertDialog)
			return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
		TextView msg = (TextView) dialog.findViewById(R.id.txtMsg);
		return msg == null ? null : msg.getText().toString();
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
