/*
 * Carries one post's data: text, media type, recipients, file paths and ids. Each constructor
 * fills a different subset. The first two take a stored row id and file name with either a numeric
 * number or a uuid. The third takes group and number sets, an image path and file paths, and also
 * copies the image path into mediaFileName. Fields the chosen constructor skips keep Java defaults
 * (null or 0), and the getters hand back the held sets and array themselves, so a caller's changes
 * show in this object.
 */
package com.obberix.android;

import android.content.Context;

import java.util.HashSet;

public class PostObject {
	Context context;
	String postText;
	String imagePath;
	String mediaFileName;
	long rowId;
	long msisdn;
	String[] imagesArray;
	public String getUuid() {
		return uuid;
	}

	String uuid;

	public String[] getImagesArray() {
		return imagesArray;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(long msisdn) {
		this.msisdn = msisdn;
	}

	public String getmediaFileName() {
		return mediaFileName;
	}

	public void setmediaFileName(String vFileName) {
		mediaFileName = vFileName;
	}

	long postId;
	int mediaType;

	/**
	 * Start as empty sets, so getGroupIds and getMsisdnIds return non-null after the first two
	 * constructors; the third replaces them with its arguments.
	 */
	HashSet<String> groupIds = new HashSet<String>();
	HashSet<String> msisdnIds = new HashSet<String>();

	public long getPostId() {
		return postId;
	}

	public void setPostId(long postId) {
		this.postId = postId;
	}

	String msisdnJsonString;
	
	

	public PostObject(Context context, String postText, int mediaType,
			String msisdnJsonString, long rowId, String mediaFileName,
			long msisdn) {
		this.context = context;
		this.postText = postText;
		this.mediaType = mediaType;
		this.msisdnJsonString = msisdnJsonString;
		this.rowId = rowId;
		this.mediaFileName = mediaFileName;
		this.msisdn = msisdn;
	}
	public PostObject(Context context, String postText, int mediaType,
			String msisdnJsonString, long rowId, String mediaFileName,
			String uuid) {
		this.context = context;
		this.postText = postText;
		this.mediaType = mediaType;
		this.msisdnJsonString = msisdnJsonString;
		this.rowId = rowId;
		this.mediaFileName = mediaFileName;
		this.uuid = uuid;
	}

	public PostObject(Context context, HashSet<String> groupIds,
			HashSet<String> msisdnIds, String postText, String imagePath,
			int mediaType, long postId, String[] files_path) {
		this.context = context;
		this.groupIds = groupIds;
		this.msisdnIds = msisdnIds;
		this.postText = postText;
		this.imagePath = imagePath;
		// Both fields start equal here; setImagePath later changes only imagePath.
		this.mediaFileName = imagePath;
		this.postId = postId;
		this.mediaType = mediaType;
		// The array is kept as passed, so changes to it show through getImagesArray.
		this.imagesArray = files_path;
	}

	public String getMsisdnJsonString() {
		return msisdnJsonString;
	}

	public void setMsisdnJsonString(String msisdnJsonString) {
		this.msisdnJsonString = msisdnJsonString;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public HashSet<String> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(HashSet<String> groupIds) {
		this.groupIds = groupIds;
	}

	public HashSet<String> getMsisdnIds() {
		return msisdnIds;
	}

	public void setMsisdnIds(HashSet<String> msisdnIds) {
		this.msisdnIds = msisdnIds;
	}

	public String getPostText() {
		return postText;
	}

	public void setPostText(String postText) {
		this.postText = postText;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
