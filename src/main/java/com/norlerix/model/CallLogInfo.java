/*
 * A plain record of one called number for a user, with its call count, address and time.
 */
package com.norlerix.model;

import java.util.Date;

public class CallLogInfo extends Entity {

	private static final long serialVersionUID = 1L;

	public String Id;

	public String UserId;

	public String UserName;

	public String CalledNum;

	public int CallCount;

	public String CalledAddr;

	public Date CallTime;

}
