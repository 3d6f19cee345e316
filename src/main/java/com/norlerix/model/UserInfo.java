/*
 * Keeps one cached user record for the whole process. getInstall reads the saved object under a
 * fixed key on its first call, or creates an empty one if none is saved. saveInstall writes the
 * current object back under that same key.
 */
package com.norlerix.model;

import android.content.Context;

import com.norlerix.app.ObjectSerializeHelper;

public class UserInfo extends Entity {

	private static final long serialVersionUID = 1L;

	public String UserId;

	public String BindPhone;

	public String UserName;

	public String Enumber;

	public String HeaderUrl;

	public int BusStates;

	private static final String login_user_key = "login_user_key";

	/**
	 * A private constructor, so getInstall is the only place that creates an instance.
	 */
	private UserInfo() {
	}

	public void saveInstall(Context context) {
		ObjectSerializeHelper.saveObject(context, this, login_user_key);
	}

	/**
	 * Once this is set it is never reloaded, so later reads return this same object.
	 */
	private static UserInfo _install;

	public static UserInfo getInstall(Context context) {
		if (_install == null) {
			_install = (UserInfo) ObjectSerializeHelper.readObject(context, login_user_key);
			if (_install == null) {
				_install = new UserInfo();
			}
		}
		return _install;
	}
}
