/*
 * Holds a group's name and id with one contact's number, id and name, set once by the constructor.
 */
package com.obberix.android;

public class PassObject {
    String groupName;
    String groupId;
    String contactMsisdn;
    String contactId;
    String contactName;
    
    public PassObject (String groupName, String groupId, String contactMsisdn, String contactId, String contactName) {
    	this.groupName = groupName;
    	this.groupId = groupId;
    	this.contactMsisdn = contactMsisdn;
    	this.contactId = contactId;
    	this.contactName = contactName;
    }
}
