/*
 * Bundles a comment's text, cid, msisdn, row id and a Context with one kind of attachment. The
 * constructor with a String path stores an audio path, and the constructor with a String[] stores
 * image paths; each leaves the other attachment null. The no-argument constructor leaves every
 * field null or 0 for the setters to fill.
 */
package com.obberix.android;

import android.content.Context;

public class CommentObj {

	long commentRowId;
	String cid;
	String commenent;
	/**
	 * Stores the caller's Context reference for as long as this object lives.
	 */
	Context context;
	String[] imagesArray;
	String audioPath;
	String msisdn;

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	/**
	 * Audio form: imagesArray stays null. The context is logged as it arrives.
	 */
	public CommentObj(String cid, String msisdn, long rowId, String comment,
			Context context, String path, String junk) {

		Commons.logIt("commentObject", "i'm here in comment object" + context);

		this.commenent = comment;
		this.context = context;
		this.setCid(cid);
		this.setMsisdn(msisdn);
		this.commentRowId = rowId;
		audioPath = path;
	}

	/**
	 * Image form: audioPath stays null, and the array reference is stored as given.
	 */
	public CommentObj(String cid, String msisdn, long rowId, String comment,
			Context context, String[] imagesArray) {

		this.commenent = comment;
		this.context = context;
		this.setCid(cid);
		this.setMsisdn(msisdn);
		this.commentRowId = rowId;
		this.imagesArray = imagesArray;
	}

	public long getCommentRowId() {
		return commentRowId;
	}

	public void setCommentRowId(long commentRowId) {
		this.commentRowId = commentRowId;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public CommentObj() {

	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCommenent() {
		return commenent;
	}

	public void setCommenent(String commenent) {
		this.commenent = commenent;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String[] getImagesArray() {
		return imagesArray;
	}

	public void setImagesArray(String[] imagesArray) {
		this.imagesArray = imagesArray;
	}

}
