package com.obberix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import org.greenrobot.eventbus.EventBus;

/**
 * While activation waits, a call ringing from the server's calling number activates the user:
 * ActivationFragment receives TAZA_ACTIVATED_VIA_CALL on the EventBus.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
				&& number != null && !Commons.CALLING_NUMBER.isEmpty()
				&& PhoneNumberUtils.compare(number, Commons.CALLING_NUMBER)) {
			EventBus.getDefault().post(new HttpResponseObj(Commons.TAZA_ACTIVATED_VIA_CALL, null));
		}
	}
}
