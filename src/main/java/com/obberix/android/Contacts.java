package com.obberix.android;

/**
 * One row of the contacts table as read by DBHelper.ContactCursor.
 */
public class Contacts {
	private int id;
	private int rawid;
	private int dataTableId;
	private String msisdn;
	private String nmsisdn;
	private String firstName;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getRawid() { return rawid; }
	public void setRawid(int rawid) { this.rawid = rawid; }
	public int getDataTableId() { return dataTableId; }
	public void setDataTableId(int dataTableId) { this.dataTableId = dataTableId; }
	public String getMsisdn() { return msisdn; }
	public void setMsisdn(String msisdn) { this.msisdn = msisdn; }
	public String getNmsisdn() { return nmsisdn; }
	public void setNmsisdn(String nmsisdn) { this.nmsisdn = nmsisdn; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
}
