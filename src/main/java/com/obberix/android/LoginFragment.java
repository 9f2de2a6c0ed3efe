/*
 * Collects a phone number as a dialing code plus local number, asks the user to confirm it, and
 * then queues a SendForSms job on the shared thread pool. Once onCreateView has set up the view,
 * the dialing code comes from the SIM's country or the spinner, and text watchers copy both fields
 * into mccText and mncText for the click handler to read. The reply arrives on EventBus as an
 * HttpResponseObj. onEventMainThread dismisses the progress dialog opened at confirmation, then
 * either replaces this screen with ActivationFragment or shows an error. When a stored temporary
 * number of nine or more characters exists, the activation screen is shown at once.
 */
package com.obberix.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.obberix.android.runnables.SendForSms;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginFragment extends Fragment implements AdapterView.OnItemSelectedListener {
	EditText countryCode;
	EditText modbileNumber;
	int country_code;
	String msisdn = "";
	/**
	 * Copy of the mobile number field, rewritten on every keystroke by its watcher; the confirm
	 * handler cleans and checks this string, not the EditText.
	 */
	String mncText = "";
	/**
	 * Copy of the dialing code field, set by its watcher, which also fires when onItemSelected or
	 * the SIM lookup calls setText; used unchanged as the prefix for account matching and for the
	 * SMS request.
	 */
	String mccText = ""; 
	/**
	 * Assigned when the user confirms the number; onEventMainThread dismisses it, so it must be
	 * shown before a reply event arrives.
	 */
	ProgressDialog progress;
	/**
	 * Set to true when a device account's digits equal country code plus cleaned number. Each
	 * confirmation starts it again from false.
	 */
	boolean ss = false;
	/**
	 * The default bus is process-wide, so any HttpResponseObj posted to it reaches
	 * onEventMainThread while this fragment is registered.
	 */
	private EventBus bus = EventBus.getDefault();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    bus.register(this);
	}
	public void onDestroy() {
	    super.onDestroy();
	    // Registered from onCreate to onDestroy, so an HttpResponseObj posted while the app is in
	    // the background still reaches this screen.
	    bus.unregister(this);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_fragment, parent, false);
		
		Spinner spinner = (Spinner) v.findViewById(R.id.spinner1);
		// Create an ArrayAdapter using the string array and a default
		// spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
		R.array.countries_names_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Picks the first country without animation before the listener is attached on the next
		// line.
		spinner.setSelection(0,false);
		spinner.setOnItemSelectedListener(this);
		
		//check if was already registered and only waiting for a pin.
		
		if (Commons.getTempMsisdn(getActivity()).length() >= 9) {
			
			// The login view is still inflated and returned below; the transaction only swaps what
			// the container shows.
			Fragment newFragment = new ActivationFragment();
		    FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    // Replace whatever is in the fragment_container view with this fragment,
		    transaction.replace(R.id.fragmentContainer, newFragment);
		    transaction.commit();
			
		}
		
		
		Button sendSms = (Button) v.findViewById(R.id.done);
		sendSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When offline only a toast is shown; no dialog opens and nothing is queued.
				if (Commons.isOnline(getActivity())) {
					// Keeps only digits and strips leading zeros, so "0 712-345" becomes "712345".
					// The length check below tests this cleaned number.
					final String cleanedMNC = mncText.replaceAll("[^0-9]", "").replaceFirst("^0+","");
					
					// For example "0712345678" cleans to "712345678", nine digits, and reaches the
					// dialog, while "71234567" cleans to eight digits and shows the short_number
					// toast.
					if (cleanedMNC.length() >= 9) {

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						
						// The dialog shows the number as typed, while the request uses the cleaned
						// form.
						builder.setMessage(getString(R.string.verify_number) + " " + mncText);

						// Not cancelable, so the dialog closes only through Yes or No.
						builder.setCancelable(false);
						
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
									ss = false;
									AccountManager am = AccountManager.get(getActivity());
									Account[] accounts = am.getAccounts();
									Commons.logIt("Accounts", "here" + accounts.length);
									for(Account acc: accounts){
										Commons.logIt("Accounts", "Accounts : " + acc.name.replaceAll("[^0-9]", ""));
										Commons.logIt("Accounts","cleanedMNC : " + cleanedMNC);
									    // With dialing code "254" and cleaned "712345678", an
									    // account named "+254 712 345 678" has digits
									    // "254712345678" and matches. mccText is compared as
									    // typed, so any non-digit in it prevents a match.
									    if(acc.name.replaceAll("[^0-9]","").equals(mccText + cleanedMNC)){
									    	Commons.logIt("Accounts", "equal : " + cleanedMNC);
									        ss = true;
									    }
									}
									// Indeterminate and left open until onEventMainThread
									// dismisses it.
									progress = ProgressDialog.show(getActivity(), "Please wait", "We are processing your request", true);
									// The account match result and the cleaned number go to the
									// background job; this handler returns at once and waits for
									// the reply event.
									TazaThreadPoolExecutor.getInstance().queueJob(new SendForSms(mccText, cleanedMNC, getActivity(), ss, false));
						           }
						       });
						builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                // Declining sends nothing, so the user can edit the number
						                // and press the button again.
						                dialog.cancel();
						           }
						       });
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						
					  } else {
						
						Commons.toastItLong(getActivity(), getResources().getString(R.string.short_number));
						
					}
				} else {
					Commons.ToastIt(getActivity(), "Please check your internet connection");
				}
				
				
				
			}

		});
		
		
		modbileNumber = (EditText) v.findViewById(R.id.mnc);
		countryCode = (EditText) v.findViewById(R.id.mcc);

		modbileNumber.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence c, int start, int before,
				int count) {
				// Runs on every edit, so mncText always holds the whole current field text.
				mncText = c.toString();
			}

			public void beforeTextChanged(CharSequence c, int start, int count,
				int after) {
			}

			public void afterTextChanged(Editable c) {
			}
		});
		
		countryCode.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable c) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, so mccText always holds the whole current field text.
				mccText = s.toString();
			}
		});
		
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO code is matched against lowercased entries of iso_countries_names_array below.
        String phoneCountryCode = tm.getSimCountryIso();
        // May be null when the SIM does not expose its number; in that case only the dialing code
        // is prefilled.
        String mPhoneNumber = tm.getLine1Number();
        
		// The three arrays are parallel: index i is the same country in each, so one match index
		// selects the code, the name and the spinner row.
		String[] isoCodesNames = getResources().getStringArray(R.array.iso_countries_names_array);
		String[] countryCodesNumbers  = getResources().getStringArray(R.array.countries_codes_array);
		String[] countryNames = getResources().getStringArray(R.array.countries_names_array);
		
		for (int i=0;i<isoCodesNames.length;i++) {
			// Uses contains, not equals, so the first entry containing the SIM code wins and the
			// loop stops there.
			if (isoCodesNames[i].toLowerCase().contains(phoneCountryCode)) {
		        countryCode.setText(String.valueOf(countryCodesNumbers[i]));
		        if (mPhoneNumber != null) {
		        	try {
		        	// Keeps the digits and drops the dialing code when the number starts with it.
		        	// For example "+254712345678" with "254" gives "712345678"; a number in local
		        	// format such as "0712345678" is kept whole.
		        	String lineDigits = mPhoneNumber.replaceAll("[^0-9]", "");
		        	modbileNumber.setText(lineDigits.startsWith(countryCodesNumbers[i]) ? lineDigits.substring(countryCodesNumbers[i].length()) : lineDigits);
		        	} catch(StringIndexOutOfBoundsException e) {
		        		modbileNumber.setText("");
		        	}
		        }
		            spinner.setSelection(i,false);
		            break;
		        }
		}
		
		return v;
	}

	/**
	 * For an ArrayAdapter the row id equals the position, so id indexes countries_codes_array
	 * directly. That array must stay in the same order as countries_names_array. The isAdded check
	 * keeps getResources from running on a detached fragment, and focus then moves to the number
	 * field.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		if (isAdded()) {
			String[] countryCodesNumbers = getResources().getStringArray(R.array.countries_codes_array);
			countryCode.setText(String.valueOf(countryCodesNumbers[(int) id]));
			modbileNumber.requestFocus();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	
	/**
	 * MAIN delivery lets this handler touch dialogs and fragments even though the reply comes from
	 * a worker thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(HttpResponseObj event) {
		progress.dismiss();
		// Only the app's OK code moves on to activation; any other code keeps this form open so
		// the user can try again.
		if (event.getHttpRespCode() == Commons.TAZA_HTTP_OK) {

			Fragment newFragment = new ActivationFragment();
		    FragmentTransaction transaction = getFragmentManager().beginTransaction();
		    // Replace whatever is in the fragment_container view with this fragment,
		    transaction.replace(R.id.fragmentContainer, newFragment);
		    // The reply can come while the app is in the background, after the state was saved.
		    transaction.commitAllowingStateLoss();
			
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle("Something went wrong");
			alertDialog.setMessage(getActivity().getResources().getString(R.string.please_try_activating_again));
			// The button only closes the alert; no retry is started.
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
			});
			alertDialog.show();
		}
	}
}
