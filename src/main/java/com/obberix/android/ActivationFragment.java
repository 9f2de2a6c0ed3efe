/*
 * Runs the phone-number activation screen: it waits for a verification code to arrive by SMS,
 * accepts a typed code, or picks up a stored one, and then queues a registration job. A content
 * observer on the SMS provider starts a background scan of the inbox for the code. One countdown
 * timer reveals manual entry and a call-me option when the wait runs out, and a second queues an
 * SMS resend after 30 seconds when a calling number is known. Results arrive as HttpResponseObj
 * events on the EventBus and either open the next screen or show an error. onResume starts the
 * observer, the bus subscription, both timers and the delayed stored-code check, and onPause
 * undoes all of them.
 */
package com.obberix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obberix.android.runnables.RegisterUser;
import com.obberix.android.runnables.SendForSms;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class ActivationFragment extends Fragment {
	
	Button activateButton;
	EditText activiationEditTxt;
	NetworkThread thread;
	TextView mobNoVeryfyTv;
	String activationCode;
	GoogleCloudMessaging gcm;
	ProgressDialog progress;
	Context context;
	private EventBus bus = EventBus.getDefault(); 
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	String regid = "-1";
	String allContactsString = "";
	ArrayList<String> allContacts = new ArrayList<String>();
    /**
     * The observer watches the whole SMS provider, including descendant URIs, while reads use only
     * the inbox URI below.
     */
    Uri observerSmsURI =  Uri.parse("content://sms");
	Uri smsURI =  Uri.parse("content://sms/inbox");
	JSONArray list = new JSONArray();
	ProgressDialog callMeProgress;
	TextView directionText;
	TextView relaxText;
	TextView smsSentToText;
	TextView smsSentToNumber;
	TextView timerTv;
	Button callMe;

    private Handler mHandler = new Handler();
    private ActivationDelayedRunnable mActivationDelayedRunnable;
    
    CountDownTimer waitForSmsTimer;
    CountDownTimer missedCallTimer;
    
    public ActivationFragment() {
    	mActivationDelayedRunnable = new ActivationDelayedRunnable();
    	
		// Built in the constructor but it writes to views found in onCreateView, so it may only be
		// started after that has run. Each tick shows minutes:seconds without zero padding; for
		// example 125000 ms left shows "2:5".
		waitForSmsTimer = new CountDownTimer(Commons.SMS_WAIT_TIME, 1000) {

		     public void onTick(long millisUntilFinished) {
		    	 timerTv.setText("" + millisUntilFinished / 60000 + ":" + (millisUntilFinished % 60000) / 1000);
		     }

		     // When the wait ends, the reassurance text is replaced by manual-entry directions,
		     // the number the SMS was sent to, and the call-me button.
		     public void onFinish() {
		    	 timerTv.setText("");
		    	 relaxText.setVisibility(View.GONE);
		    	 directionText.setVisibility(View.VISIBLE);
		    	 smsSentToNumber.setVisibility(View.VISIBLE);
		    	 smsSentToText.setVisibility(View.VISIBLE);
		    	 callMe.setVisibility(View.VISIBLE);
		     }
		  };
		  
			// Ticks only log. After 30 seconds a SendForSms job is queued with the stored country
			// code and number.
			missedCallTimer = new CountDownTimer(30000, 1000) {

			     public void onTick(long millisUntilFinished) {
			    	 Commons.logIt("Activation","millisUntilFinished:" + Commons.CALLING_NUMBER);
			     }

			     public void onFinish() {
			    	    Commons.logIt("Activation","SendForSms FS");
		    	        // The timer can finish after the fragment has detached, when getActivity()
		    	        // is null, and then nothing is queued.
		    	        Context ctx = getActivity();
						if(ctx != null) {
			    	        TazaThreadPoolExecutor.getInstance().queueJob(new SendForSms(Commons.getCountryCode(ctx), Commons.getMsisdnWithoutCountryCode(ctx), ctx, false, true));
						}
			     }
			  };
		
	}
    
    private final ContentObserver obs = new ContentObserver(new Handler()) {

        // Also reports changes this app made itself to the SMS provider.
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        
        }
    
        @Override
        public void onChange(boolean selfChange) {
        	checkIncomingSms();
        }
    };
    
    private void checkIncomingSms() {

    	// Each provider change starts a new task. The context is captured when the task object is
    	// created and is cast to GlobalVariables, so the application object must be of that type.
    	new AsyncTask<Void, Void, Boolean>() {
    		String smsCode;
    		Context context = getActivity().getApplicationContext();
    		int currentMsgId = -1;
    		final GlobalVariables globalVariable = (GlobalVariables) context;

    		@Override
    		protected Boolean doInBackground(Void... params) {

    			// The newest inbox id is compared with the last one stored globally, so repeated
    			// change notifications for the same message are skipped; for example, if 42 is
    			// stored and the newest id is still 42, nothing is scanned.
    			currentMsgId = getLastMsgId();

    			if (currentMsgId == -1) {
    				return false;
    			}

    			if (globalVariable.lastSmsReceived == currentMsgId) {
    				return false;
    			}

    			// The id is stored before scanning, so a message that holds no code is not scanned
    			// again on the next notification.
    			globalVariable.setLastSmsReceived(currentMsgId);

    			// Looks at up to the ten newest inbox messages. The first body containing the
    			// marker text is split on ':' and the piece after the first colon becomes the
    			// code; for example, a body "... validation:1234" yields "1234".
    			Cursor c = context.getContentResolver().query(smsURI, null, null,
    					null, "date desc limit 10");

    			if (c != null) {
    				while (c.moveToNext()) {
    					if (c.getString(c.getColumnIndexOrThrow("body"))
    							.contains("Taza validation")) {
    						String body = c.getString(c
    								.getColumnIndexOrThrow("body"));
    						String[] parts = body.split(":");
    						smsCode = parts[1];
    						// Once a code is found, observation stops so that later SMS changes do
    						// not start more scans.
    						context.getContentResolver().unregisterContentObserver(
							obs);
    						c.close();
    						return true;
    					}

    				}
    				c.close();
    			}
    			return false;
    		}
    		
    		// Returns the _id of the first inbox row in the provider's default order, or -1 when
    		// there is no cursor or no rows; the caller treats -1 as nothing to do.
    		public int getLastMsgId() {
                int sms = -1;
                Cursor cur = context.getContentResolver().query(smsURI, null, null,
                        null, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        sms = cur.getInt(cur.getColumnIndex("_id"));
                    }
                    cur.close();
                }
                return sms;
    		}

    		@Override
    		protected void onPostExecute(Boolean codeReceived) {
    			// Runs on the main thread, so the views can be hidden here before the found code
    			// is registered.
    			if (codeReceived) {

    				relaxText.setVisibility(View.GONE);
    		    	directionText.setVisibility(View.GONE);
    		    	smsSentToNumber.setVisibility(View.GONE);
    		    	smsSentToText.setVisibility(View.GONE);
    				registerInBackground(smsCode);
    			}
    		}
    	}.execute(null, null, null);

    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Observation, the bus subscription and the stored-code check scheduled one second later
		// are all undone in onPause.
		getActivity().getContentResolver().registerContentObserver(this.observerSmsURI, true, this.obs);
		bus.register(this);
        mHandler.postDelayed(mActivationDelayedRunnable, 1000);
        // Timers and the delayed check restart on every resume, and onPause cancels them, so time
        // spent in the background restarts the countdown. The resend timer, as in onCreateView,
        // runs only when a calling number is known.
        waitForSmsTimer.start();
		if (!Commons.CALLING_NUMBER.isEmpty())
			missedCallTimer.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its timers and network thread across configuration changes.
		// The thread started here is stopped in onDestroy.
		this.setRetainInstance(true);
		thread = new NetworkThread("Activation fragment")  ;
		thread.start();
		thread.getLooper();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	private void registerInBackground(String code) {
		// Cancelling the resend timer keeps an extra SMS from being requested once a code is being
		// registered.
		missedCallTimer.cancel();
		TazaThreadPoolExecutor.getInstance().queueJob(new RegisterUser(code, getActivity().getApplicationContext()));
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sms_activiation, container, false)  ;
		
		callMe = (Button) v.findViewById(R.id.callMe);
		Button back = (Button) v.findViewById(R.id.backButton);
		mobNoVeryfyTv = (TextView) v.findViewById(R.id.auth);
		timerTv = (TextView) v.findViewById(R.id.textTimer);
		activateButton = (Button) v.findViewById(R.id.emojiButon) ;
		activiationEditTxt = (EditText) v.findViewById(R.id.editText1) ;
		directionText = (TextView) v.findViewById(R.id.copyPasteText) ;
		relaxText = (TextView) v.findViewById(R.id.relaxText) ;
		smsSentToText = (TextView) v.findViewById(R.id.smsSentToText) ;
		smsSentToNumber = (TextView) v.findViewById(R.id.smsSentToNumber);
		
		// INVISIBLE keeps the button's layout space; both it and the directions stay hidden until
		// waitForSmsTimer finishes.
		callMe.setVisibility(View.INVISIBLE);
		directionText.setVisibility(View.GONE);
	    smsSentToNumber.setText(Commons.getTempMsisdn(getActivity().getApplicationContext()));
	    Commons.setSraredPrefPropertyState(getActivity(), true, Commons.PROPERTY_SOUND_STICKERS);

		waitForSmsTimer.start();
		// With no calling number, the resend timer is not used and the phone-state receiver is
		// switched off instead.
		if (!Commons.CALLING_NUMBER.isEmpty()) {
			missedCallTimer.start();
		} else {
			Commons.disablePhoneStateReceiver(getActivity());
		}
		
		activiationEditTxt.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable c) {}

            public void beforeTextChanged(CharSequence c, int start, int count, int after) {}

            public void onTextChanged(CharSequence c, int start, int before, int count) {
            	// The field follows every keystroke; the activate button reads it.
            	activationCode = c.toString();
                
            }
          });
		
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back stops the resend timer, clears the sent-request flag and stops SMS
				// observation before returning to the login screen.
				missedCallTimer.cancel();
				Commons.resetSmsRequestSent(getActivity());
				getActivity().getContentResolver().unregisterContentObserver(obs);
				Fragment newFragment = new LoginFragment();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.fragmentContainer, newFragment);
				transaction.commit();
			}
		});
		
		callMe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callMeProgress = ProgressDialog.show(getActivity(), "Activating your account",
						  "Calling you...", true);
				// The task dismisses this dialog in onPostExecute whatever the request returned.
				new callMe(getActivity().getApplicationContext()).execute();
			}
		});
		
		activateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is null until the user types and empty after the field is cleared; both
				// cases only show a toast. A non-empty code is trimmed before registering.
				if (activationCode != null && !activationCode.isEmpty()) {
					
					relaxText.setVisibility(View.GONE);
					directionText.setVisibility(View.GONE);
					registerInBackground(activationCode.trim());
				} else {
					Commons.ToastIt(getActivity(), "Please enter the activation code");
				}
			}
		});
		
		// Hides the soft keyboard from whichever view currently has focus.
		View view = getActivity().getCurrentFocus();
	    if (view != null) {
	    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
		return v;
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Undoes each registration made in onResume, so no observer callback, bus event or timer
        // tick reaches the paused fragment.
        getActivity().getContentResolver().unregisterContentObserver(obs);
        bus.unregister(this);
        waitForSmsTimer.cancel();
        mHandler.removeCallbacks(mActivationDelayedRunnable);
		missedCallTimer.cancel();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		thread.quit();
	}
	
	/**
	 * Delivered on the UI thread. Plain HTTP 200 disables the phone-state receiver and opens the
	 * next screen. A wrong code, failed verification or no internet shows manual-entry directions
	 * with a toast. Activation by call clears the stored code and registers with an empty one. The
	 * other success code only disables the receiver, and anything else is just logged.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(HttpResponseObj event) {
		Commons.logIt("Activation","event.getHttpRespCode() : " + event.getHttpRespCode());
		if(event.getHttpRespCode() == HttpURLConnection.HTTP_OK) {
			Commons.logIt("Activation","200");
			Commons.logIt("updateContactProfile","event.getHttpRespCode()1 : " + event.getHttpRespCode() );
			Commons.disablePhoneStateReceiver(getActivity());
			Fragment newFragment = new ShekoMakoFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragmentContainer, newFragment);
			transaction.commit();
		} else if(event.getHttpRespCode() == Commons.TAZA_HTTP_WRONG_SMS_CODE) {
			Commons.logIt("Activation","TAZA_HTTP_WRONG_SMS_CODE");
			relaxText.setVisibility(View.GONE);
			directionText.setVisibility(View.VISIBLE);
			Commons.toastItLong(getActivity(), getResources().getString(R.string.sms_code_is_wrong));
		} else if(event.getHttpRespCode() == Commons.TAZA_HTTP_VERIFICATION_FAILED) {
			Commons.logIt("Activation","TAZA_HTTP_VERIFICATION_FAILED");
			relaxText.setVisibility(View.GONE);
			directionText.setVisibility(View.VISIBLE);
			Commons.toastItLong(getActivity(), getActivity().getResources().getString(R.string.please_try_activating_again));
		} else if(event.getHttpRespCode() == Commons.TAZA_HTTP_INTERNET_NOT_AVAILABLE) {
			Commons.logIt("Activation","TAZA_HTTP_INTERNET_NOT_AVAILABLE");
			relaxText.setVisibility(View.GONE);
			directionText.setVisibility(View.VISIBLE);
			Commons.toastItLong(getActivity(), getActivity().getResources().getString(R.string.internet_not_available));
		} else if(event.getHttpRespCode() == Commons.TAZA_ACTIVATED_VIA_CALL) {
			Commons.logIt("Activation","TAZA_ACTIVATED_VIA_CALL");
			Commons.logIt("ActivationFragment","TAZA_ACTIVATED_VIA_CALL");
			missedCallTimer.cancel();
			Commons.saveSmsCode(getActivity(), "");
			registerInBackground("");
		} else if(event.getHttpRespCode() == Commons.TAZA_HTTP_OK) {
			Commons.logIt("Activation","TAZA_HTTP_OK");
			Commons.logIt("ActivationFragment","Forced SMS request sent successfully");
			Commons.disablePhoneStateReceiver(getActivity());
		} else {
			Commons.logIt("ActivationFragment","onEventMainThread in else");
			Commons.logIt("Activation","else");
		}
	}
	
	/**
	 * Posts the token as a form field to a call endpoint keyed by the temporary number and returns
	 * the HTTP status, or 1 when an IOException is caught. onPostExecute ignores the value, hides
	 * the call-me button and dismisses the progress dialog.
	 */
	private class callMe extends AsyncTask<Void, Void, Integer> {
		Context callMeContext;
		
		public callMe(Context context) {
			this.callMeContext = context;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				MultipartUtility multipart = new MultipartUtility("https://dc.messenger.example/users/process/call/" + Commons.getTempMsisdn(callMeContext), Commons.HTTP_CHARSET);
				multipart.addFormField("token", Commons.getToken(callMeContext));
				return multipart.finish2().getHttpRespCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			callMe.setVisibility(View.INVISIBLE);
			callMeProgress.dismiss();
		}
	}
	
    /**
     * Runs one second after resume. If a stored "sms_code" preference exists, it fills the field
     * with that code and starts registration without waiting for an SMS.
     */
    private class ActivationDelayedRunnable implements Runnable {
	    public void run() {
	    	// onPause removes this callback, so it fires only while the fragment is resumed.
	    	// setText below also fires the TextWatcher, which writes the same value back into
	    	// activationCode.
	    	if (Commons.SharedPrefExist(getActivity(), Commons.SMS_CODE)) {
	    		activationCode = Commons.getAppPreferences(getActivity()).getString(Commons.SMS_CODE, "");
	    		activiationEditTxt.setText(activationCode);
				relaxText.setVisibility(View.GONE);
				directionText.setVisibility(View.GONE);
				registerInBackground(activationCode.trim());
	    	}
	    }
    }
	
}
