/*
 * Holds two DindinyuInfo lists, a system one and a user one, each with its own total. The totals
 * are separate fields and are not tied to the list sizes.
 */
package com.norlerix.model;

import java.util.ArrayList;
import java.util.List;

public class DindinyuList extends Entity {

	private static final long serialVersionUID = 1L;

	public int sysTotal = 0;

	public List<DindinyuInfo> lstSys = new ArrayList<DindinyuInfo>();

	public int userTotal = 0;

	public List<DindinyuInfo> lstUser = new ArrayList<DindinyuInfo>();
}
