/*
 * Holds a list of MissCallDetail records, which starts empty.
 */
package com.norlerix.model;

import java.util.ArrayList;
import java.util.List;

public class MissCallDetailList extends Entity {

	private static final long serialVersionUID = 1L;

	public List<MissCallDetail> dataList = new ArrayList<MissCallDetail>();
}
