/*
 * Serializable holder for a set of group ids, a set of group names, a set of member numbers and a
 * list of member names.
 */
package com.obberix.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class Group implements Serializable {
	private static final long serialVersionUID = 1L;
	public HashSet<String> groupIds;
	public HashSet<String> groupName;

	public HashSet<String> msisdnIds;
	/**
	 * A list, unlike the sets, so names keep order and duplicates, but they are not aligned by
	 * position with msisdnIds, which has no order.
	 */
	public ArrayList<String> msisdnName;
	
	/**
	 * Starts every collection empty and non-null, so addGroupId can be called at once.
	 */
	public Group() {
		groupIds = new HashSet<String>();
		groupName = new HashSet<String>();
		msisdnIds = new HashSet<String>();
		msisdnName = new ArrayList<String>();
	}
	
	/**
	 * Keeps the given collections themselves, so later changes by the caller show up here, and a
	 * null argument stays null.
	 */
	public Group(HashSet<String> groupIds, HashSet<String> groupName,
			HashSet<String> msisdnIds, ArrayList<String> msisdnName) {
		super();
		this.groupIds = groupIds;
		this.groupName = groupName;
		this.msisdnIds = msisdnIds;
		this.msisdnName = msisdnName;
	}
	
	public ArrayList<String> getMsisdnName() {
		return msisdnName;
	}

	public void setMsisdnName(ArrayList<String> msisdnName) {
		this.msisdnName = msisdnName;
	}

	public HashSet<String> getMsisdnIds() {
		return msisdnIds;
	}

	public void setMsisdnIds(HashSet<String> msisdnIds) {
		this.msisdnIds = msisdnIds;
	}

	public HashSet<String> getGroupName() {
		return groupName;
	}

	public void setGroupName(HashSet<String> groupName) {
		this.groupName = groupName;
	}

	public HashSet<String> getGroupId() {
		return groupIds;
	}

	/**
	 * This replaces the group id set.
	 */
	public void setGroupId(HashSet<String> groupIds) {
		this.groupIds = groupIds;
	}

	public void addGroupId(String groupId) {
		// HashSet ignores an id that is already present.
		this.groupIds.add(groupId);
	}

}
