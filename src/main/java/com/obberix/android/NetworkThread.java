/*
 * A HandlerThread whose looper runs queued jobs by message code, such as contact profile updates,
 * refreshing the user's contacts, friend suggestions and shutdown requests. Callers post through
 * the queue methods, which need mHandler; onLooperPrepared creates it only after start().
 * QueueComment waits for the handler, while the other queue methods drop the job when it is still
 * null. IAM_DONE quits the looper at once; EXIT_SAFELY quits only when the jobs count is zero or
 * less and otherwise sets exitFlag.
 */
package com.obberix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class NetworkThread extends HandlerThread {
	/**
	 * Codes carried in Message.what; each value must stay distinct for the switch in
	 * handleMessage.
	 */
	private static final int DOWNLOAD_IMAGE = 0;
	private static final int STORE_REG_ID = 1;
	private static final int HTTP_SYNC_WITH_BACKEND = 2;
	private static final int SEND_COMMENT_TO_BACKEND = 3;
	private static final int UPDATE_CONTACT_PROFILE = 4;
	private static final int SEND_POST_TO_BACKEND = 5;
	private static final int IAM_DONE = 6;
	private static final int RECEIVED_POST_FROM_BACKEND = 7;
	private static final int RECEIVED_COMMENT_FROM_BACKEND = 8;
	private static final int CONTACT_UPDATE = 9;
	private static final int NETWORK_BACK_CHECK = 10;
	private static final int SEND_FAILED_VIDEO = 11;
	private static final int RE_DOWNLOAD_MEDIA = 12;
	private static final int FRIEND_SUGGESTION = 13;
	private static final int EXIT_SAFELY = 14;
	
	private boolean exitFlag = false;
    /**
     * Raised by QueueComment and read by exitSafely, which quits only while it is zero or less.
     */
    private int jobs = 0;
	
	/**
	 * Volatile so the busy-wait in QueueComment on the caller's thread sees the handler written on
	 * the looper thread.
	 */
	volatile Handler mHandler;
	private static final String SERVER_IP = "10.0.0.10";

	public NetworkThread(String name) {
		super("NetworkThread " + name);
		Commons.logIt("NetworkThread " + name);
	}

	public void QueueComment (CommentObj co){
    	jobs++;
        // wait until the looper has created the handler
        while(mHandler==null){  
        	// The caller spins until onLooperPrepared runs, so calling QueueComment before start()
        	// never returns.
        	Thread.yield();
        }
        mHandler.obtainMessage(SEND_COMMENT_TO_BACKEND, co).sendToTarget();
		
	}
    
    public void queueContactProfileForUpdate(ContactObj conObj) {
    	// With no handler yet the update is dropped without notice; the same holds for the next
    	// three queue methods.
    	if (mHandler != null) {
    		mHandler.obtainMessage(UPDATE_CONTACT_PROFILE, conObj).sendToTarget();
    	}
    }
    
    public void queueFriendSuggesstion(Context context) {
    	if (mHandler != null) {
    		mHandler.obtainMessage(FRIEND_SUGGESTION, context).sendToTarget();
    	}
    }
    
    public void queueMyContactUpdated(Context context) {
    	if (mHandler != null) {
    		mHandler.obtainMessage(CONTACT_UPDATE, context).sendToTarget();
    	}
    }
	
	
	
    public void iAmDone () {
    	if (mHandler != null) {
    		mHandler.obtainMessage(IAM_DONE).sendToTarget();
    	}
    }
    
	@Override
	@SuppressLint("HandlerLeak")
	protected void onLooperPrepared() {
		Commons.logIt("OnLoopPrep");
		// Created inside onLooperPrepared, so the no-argument Handler binds to this thread's
		// looper and every case runs on it.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWNLOAD_IMAGE:
					break;

				case SEND_POST_TO_BACKEND:

					break;

				case SEND_COMMENT_TO_BACKEND:

					break;

				case RECEIVED_COMMENT_FROM_BACKEND:

					break;
					
				case RECEIVED_POST_FROM_BACKEND: 

					break;

				case UPDATE_CONTACT_PROFILE:
					// The message object must be a ContactObj; it supplies both the Context and
					// the json passed on.
					ContactObj contObj = (ContactObj) msg.obj;
					GcmFunctions gf = new GcmFunctions(contObj.getContext());
					gf.updateContactProfile(contObj.json, false);
					break;
				case IAM_DONE:
					// Looper.quit stops the loop without running messages still pending.
					killThisThread();
					break;

				case CONTACT_UPDATE:
					// The message object must be a Context.
					ContactsManager cm = new ContactsManager((Context) msg.obj);
					cm.hanldeMyUpdatedContact();
					break;

				case FRIEND_SUGGESTION:
					ContactsManager cm1 = new ContactsManager((Context) msg.obj);
					cm1.getMostPopular();
					break;
					
				case EXIT_SAFELY:
					exitSafely();
					break;
					
				}
			}

		};
	}

	/**
	 * Removes pending messages of only these five codes; others, such as UPDATE_CONTACT_PROFILE,
	 * stay queued. Needs mHandler to be set.
	 */
	public void clearQueue() {
		mHandler.removeMessages(DOWNLOAD_IMAGE) ;
		mHandler.removeMessages(STORE_REG_ID) ;
		mHandler.removeMessages(HTTP_SYNC_WITH_BACKEND) ;
		mHandler.removeMessages(SEND_COMMENT_TO_BACKEND) ; 
	    mHandler.removeMessages(CONTACT_UPDATE);
	}
	
	private void killThisThread() {
		Commons.logIt("killThisThread() " + exitFlag);
		mHandler.getLooper().quit();
	}
	
	/**
	 * Runs on the looper thread. With jobs at 0 the loop quits now; with jobs at 2 it only sets
	 * exitFlag.
	 */
	private void exitSafely() {
		if (jobs <= 0) {
			Commons.logIt("Will kill this thread jobs = " + jobs);
			killThisThread();
		} else {
			Commons.logIt("exitFlag = true jobs = " + jobs);
			this.exitFlag = true;
		}
	}
	
}
