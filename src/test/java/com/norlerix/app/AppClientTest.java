package com.norlerix.app;

import android.os.Looper;

import com.norlerix.AppTestBase;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AppClientTest extends AppTestBase {

	/**
	 * SendRequest writes "method" and the signed-in userId into the map the caller passed, so the
	 * caller can read them back afterwards.
	 */
	@Test
	public void methodAndSignedInUserGoIntoTheCallersOwnMap() throws Exception {
		String other = signUp("13300000001", "pwd123");
		String me = signIn("13800138000", "pwd123");
		HashMap<String, String> params = new HashMap<String, String>();
		assertTrue(AppClient.SendRequest(app, "getuserdindin", params, null).getBoolean("state"));
		assertEquals("getuserdindin", params.get("method"));
		assertEquals(me, params.get("userId"));
		// A null map is accepted as well.
		assertTrue(AppClient.SendRequest(app, "getuserdindin", null, null).getBoolean("state"));

		// A userId the caller already put in is kept, so the password change lands on the other
		// account and not the signed-in one.
		HashMap<String, String> own = new HashMap<String, String>();
		own.put("userId", other);
		own.put("newpwd", "x");
		assertEquals(other, AppClient.SendRequest(app, "editpwd", own, null).getString("result"));
		assertEquals("x", server.account("13300000001").getString("pwd"));

		HashMap<String, String> async = new HashMap<String, String>();
		Object[] got = new Object[3];
		AppClient.SendRequest(app, "getuserdindin", async, (p, json) -> {
			got[0] = p;
			got[1] = json;
			got[2] = Looper.myLooper() == Looper.getMainLooper();
		}, false);
		// With a callback the call returns before the answer. The callback then runs on the main
		// looper and gets back the same map.
		assertNull(got[0]);
		waitFor(() -> got[0] != null);
		assertSame(async, got[0]);
		assertTrue(((JSONObject) got[1]).getBoolean("state"));
		assertEquals(true, got[2]);

		// An empty userId counts as signed out: no userId key is added and the server refuses.
		config.set("userId", "");
		HashMap<String, String> signedOut = new HashMap<String, String>();
		assertFalse(AppClient.SendRequest(app, "getuserdindin", signedOut, null).getBoolean("state"));
		assertFalse(signedOut.containsKey("userId"));
	}

	@Test
	public void failedRequestsGiveNullJson() throws Exception {
		server.stop();
		assertNull(AppClient.SendRequest(app, "sysinit", new HashMap<String, String>(), null));
		// "none" marks the callback as not yet run. A null after the wait therefore shows it ran
		// with a failure.
		Object[] got = { "none" };
		AppClient.SendRequest(app, "sysinit", new HashMap<String, String>(), (p, json) -> got[0] = json, true);
		waitFor(() -> got[0] != "none");
		assertNull(got[0]);
	}
}
