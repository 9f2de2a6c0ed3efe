package com.obberix.android;

import java.io.Serializable;

/**
 * One feed row as read by DBHelper.FeedCursor; ts and commentTs are in milliseconds.
 */
public class Feed implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private long msisdn;
	private String mediaURL;
	private String text;
	private long ts;
	private long commentTs;
	private String firstName;
	private String secondtName;
	private String lastName;
	private String profileImage;
	private String cid;
	private int waiting;
	private int notSentYet;
	private int mediaType;
	private String thumbnail;
	private String jsonPermission;
	private String uuid;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public long getMsisdn() { return msisdn; }
	public void setMsisdn(long msisdn) { this.msisdn = msisdn; }
	public String getMediaURL() { return mediaURL; }
	public void setMediaURL(String mediaURL) { this.mediaURL = mediaURL; }
	// audio posts keep their file path in the media URL
	public String getAudioUrl() { return mediaURL; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public long getTs() { return ts; }
	public void setTs(long ts) { this.ts = ts; }
	public long getCommentTs() { return commentTs; }
	public void setCommentTs(long commentTs) { this.commentTs = commentTs; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getSecondtName() { return secondtName; }
	public void setSecondtName(String secondtName) { this.secondtName = secondtName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getProfileImage() { return profileImage; }
	public void setProfileImage(String profileImage) { this.profileImage = profileImage; }
	public String getCid() { return cid; }
	public void setCid(String cid) { this.cid = cid; }
	public int getWaiting() { return waiting; }
	public void setWaiting(int waiting) { this.waiting = waiting; }
	public int getNotSentYet() { return notSentYet; }
	public void setNotSentYet(int notSentYet) { this.notSentYet = notSentYet; }
	public int getMediaType() { return mediaType; }
	public void setMediaType(int mediaType) { this.mediaType = mediaType; }
	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	public String getJsonPermission() { return jsonPermission; }
	public void setJsonPermission(String jsonPermission) { this.jsonPermission = jsonPermission; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
}
