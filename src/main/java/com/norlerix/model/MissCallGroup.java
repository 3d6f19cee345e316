/*
 * A display record for one caller's calls: name, number, place, type, new-call count, time and
 * header image.
 */
package com.norlerix.model;

import android.graphics.Bitmap;

import java.util.Date;

public class MissCallGroup extends Entity {

	private static final long serialVersionUID = 1L;

	public String UserId;

	public String UserName;

	public String CallInTel;

	public String TelPlace;

	public int CallType;

	public int NewNum;

	public Date CallTime;

	public Bitmap HeaderImg;
	
	

}
