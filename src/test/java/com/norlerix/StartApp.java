package com.norlerix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlerix.comm.util.AppConfig;
import com.norlerix.view.Appstart;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): Robolectric hosts the app, the server stand-in runs on localhost, Appstart is
 * launched from the manifest and the screen it opens is printed with its visible texts. Not a test: it asserts
 * nothing and the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServer server = new AppServer(0, Files.createTempDirectory("server").toFile());
		server.start();
		AppConfig config = AppConfig.getAppConfig(RuntimeEnvironment.getApplication());
		config.set("DF_CONF_URL", server.getConfigUrl());
		config.set("DF_HOST_URL", server.getHostUrl());

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() runs create, start and resume, as a launch from the manifest would.
		ActivityController<Appstart> start = Robolectric.buildActivity(Appstart.class, launch).setup();
		Intent next = null;
		// Waits about 10 s for Appstart to open a screen. If it opens none, next stays null and
		// the print below throws.
		for (int i = 0; i < 500 && next == null; i++) {
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			next = shadowOf(start.get()).getNextStartedActivity();
			Thread.sleep(20);
		}
		System.out.println("Appstart opened: " + next.getComponent().getClassName());
		// The opened screen is built from the intent's class name, since Robolectric does not
		// start it by itself.
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		print(screen.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		// Only shown, non-empty texts are printed, in depth-first order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
