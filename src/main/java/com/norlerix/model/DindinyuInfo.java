package com.norlerix.model;

/**
 * 问候语: type 0 is a system greeting, 1 the user's own recording; the URL is the file's path
 * under the host URL. Travels as the Serializable extra "df".
 */
public class DindinyuInfo extends Entity {

	/**
	 * Fixed so stored or passed instances stay readable after field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String dId;

	private String dName;

	private int dType;

	private String dUrl;

	public String getdId() {
		return dId;
	}

	public void setdId(String dId) {
		this.dId = dId;
	}

	public String getdName() {
		return dName;
	}

	public void setdName(String dName) {
		this.dName = dName;
	}

	public int getdType() {
		return dType;
	}

	public void setdType(int dType) {
		this.dType = dType;
	}

	public String getdUrl() {
		return dUrl;
	}

	public void setdUrl(String dUrl) {
		this.dUrl = dUrl;
	}
}
