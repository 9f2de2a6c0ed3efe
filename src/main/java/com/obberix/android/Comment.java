/*
 * Mutable holder for one comment's data: its ids, sender and post numbers, display name, image
 * URLs, text, timestamp, feed id, a not-sent marker and a media type. Each private field has one
 * getter and one setter, and none of them checks or changes its value. A field that was never set
 * reads as 0 or null.
 */
package com.obberix.android;

public class Comment {

	private int id;
	/**
	 * Capitalised field name; setNotSentYet assigns it directly, with no this prefix, because its
	 * parameter name differs.
	 */
	private int NotSentYet;
	private int postId;
	private int commentId;
	/**
	 * Timestamp held as a long; nothing in this class sets its unit or its origin.
	 */
	private long ts;
	private String displayName;
	private String imgURL;
	private String comment;
	private String contactProfileImg;
	/**
	 * Held as long here, while CommentObj keeps msisdn as a String.
	 */
	private long postMsisdn;
	private long commentMsisdn;
	private int feedId;
	private int mediaType;

	public int getFeedId() {
		return feedId;
	}

	public void setFeedId(int feedId) {
		this.feedId = feedId;
	}

	public long getPostMsisdn() {
		return postMsisdn;
	}

	public void setPostMsisdn(long postMsisdn) {
		this.postMsisdn = postMsisdn;
	}

	public int getPostId() {
		return postId;
	}

	public void setPostId(int postId) {
		this.postId = postId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getContactProfileImg() {
		return contactProfileImg;
	}

	public void setContactProfileImg(String contactProfileImg) {
		this.contactProfileImg = contactProfileImg;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCommentMsisdn() {
		return commentMsisdn;
	}

	public void setCommentMsisdn(long commentMsisdn) {
		this.commentMsisdn = commentMsisdn;
	}

	public int getCommentId() {
		return commentId;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public int getNotSentYet() {
		return NotSentYet;
	}

	public void setNotSentYet(int notSentYet) {
		NotSentYet = notSentYet;
	}

	public int getMediaType() {
		return mediaType;
	}

	/**
	 * The parameter is named typeNum but it sets mediaType.
	 */
	public void setMediaType(int typeNum) {
		mediaType = typeNum;
	}
}
