/*
 * Wraps the Play services availability check, which uses the context given to the constructor. It
 * also keeps the registration id under one key in the app preferences from Commons.
 */
package com.obberix.android.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obberix.android.Commons;

/**
 * Play services check and the stored GCM registration id.
 */
public class Gcm {
	private static final String PROPERTY_REG_ID = "registration_id";
	private Context context;

	public Gcm() {
	}

	public Gcm(Context context) {
		this.context = context;
	}

	public boolean checkPlayServices() {
		// Any status other than SUCCESS, including ones the user could resolve, counts as
		// unavailable.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	// "" when no id is stored
	public String getRegistrationId(Context context) {
		return Commons.getAppPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public void storeRegistrationId(Context context, String regId) {
		// commit writes before returning, so a following getRegistrationId sees the new id.
		Commons.getAppPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}
}
