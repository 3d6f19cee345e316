package com.norlerix.sutil;

import com.norlerix.AppTestBase;
import com.norlerix.comm.util.MD5;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginUtilTest extends AppTestBase {

	/**
	 * Sends the MD5 of pwd and waits for the callback.
	 */
	private JSONObject login(String uname, String pwd) throws Exception {
		boolean[] done = new boolean[1];
		JSONObject[] answer = new JSONObject[1];
		LoginUtil.ajaxLogin(app, (p, json) -> {
			answer[0] = json;
			done[0] = true;
		}, uname, MD5.getMD5(pwd));
		waitFor(() -> done[0]);
		return answer[0];
	}

	private void assertStored(String uname, String pwd, String userId) {
		assertEquals(uname, config.get("uname"));
		assertEquals(MD5.getMD5(pwd), config.get("upwd"));
		assertEquals(userId, config.get("userId"));
	}

	@Test
	public void storesTheAccountOnlyWhenTheServerAcceptsIt() throws Exception {
		String first = signIn("13800138001", "secret1");
		String second = signUp("13800138002", "secret2");

		// A refused login leaves the stored account as it was.
		assertFalse(login("13800138002", "secret1").getBoolean("state"));
		assertStored("13800138001", "secret1", first);

		// Port 1 is unreachable: the callback gets null json and nothing stored changes.
		config.set("DF_HOST_URL", "http://127.0.0.1:1/ghweb");
		assertNull(login("13800138002", "secret2"));
		assertStored("13800138001", "secret1", first);

		config.set("DF_HOST_URL", server.getHostUrl());
		// Only an accepted login replaces uname, the hashed upwd and userId.
		assertTrue(login("13800138002", "secret2").getBoolean("state"));
		assertStored("13800138002", "secret2", second);
	}
}
