package com.obberix.android.exp;

/**
 * One member of a contact group as read by DBHelper.groupChildrenCursor.
 */
public class ChildrenContacts {
	private int id;
	private String groupName;
	private String msisdn;

	public void setId(int id) { this.id = id; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public void setMsisdn(String msisdn) { this.msisdn = msisdn; }
}
