/*
 * A record of one phone number entry: owner, type code, name, number and a system flag.
 */
package com.norlerix.model;

public class AntiHarssInfo extends Entity {

	private static final long serialVersionUID = 1L;

	public String userId;

	public String typeCode;
	
	public String telName;

	public String telNum;

	public boolean isSys;

	public String telType;
}
