/*
 * Holds a list of DindinyuInfo items, which starts empty.
 */
package com.norlerix.model;

import java.util.ArrayList;
import java.util.List;

public class DindinSltList extends Entity {

	private static final long serialVersionUID = 1L;

	public List<DindinyuInfo> dataList=new ArrayList<DindinyuInfo>();
}
