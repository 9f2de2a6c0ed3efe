/*
 * Runs the account registration handshake on a worker thread and reports outcomes on the default
 * EventBus. sendRequest checks connectivity and obtains a GCM registration id, falling back to
 * "-1". It then posts a verify-user request with the SMS code. If that returns 200, it posts a
 * perm-user request carrying the GCM id and the fetched contacts, and returns that second
 * response. registerUser stores the GCM id and turns the returned response into a contact sync
 * flag, a profile update or a bus event. run finally logs a login analytics event outside
 * debuggable builds.
 */
package com.obberix.android.runnables;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obberix.android.Commons;
import com.obberix.android.ContactObj;
import com.obberix.android.ContactsManager;
import com.obberix.android.GcmFunctions;
import com.obberix.android.GlobalVariables;
import com.obberix.android.HttpResponseObj;
import com.obberix.android.MultipartUtility;
import com.obberix.android.gcm.Gcm;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUser implements Runnable {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    String smsCode;
    Context mContext;
    /**
     * Stays "-1" when offline, when Play Services are unavailable or when GCM registration throws,
     * and is stored as is in each of these cases.
     */
    String regid = "-1";
    GoogleCloudMessaging gcm;
    JSONArray list = new JSONArray();
    EventBus bus = EventBus.getDefault();

    public RegisterUser(String smsCode, Context ctx) {
        mContext = ctx;
        this.smsCode = smsCode;
    }

    public void run() {
        registerUser();
        // The login type is chosen by whether an SMS_CODE shared preference exists.
        if (!GlobalVariables.isDebuggable) {
            if (Commons.SharedPrefExist(mContext, Commons.SMS_CODE))
                Answers.getInstance().logCustom(new CustomEvent("Login")
                        .putCustomAttribute("Type : ", "Secure login")
                        .putCustomAttribute("MSISDN : ", Commons.getMsisdn(mContext)));
            else
                Answers.getInstance().logCustom(new CustomEvent("login")
                        .putCustomAttribute("Type : ", "SMS login")
                        .putCustomAttribute("MSISDN : ", Commons.getMsisdn(mContext)));

        }

    }

    private void registerUser() {
        HttpResponseObj resp = sendRequest();

        Gcm gcmStorage = new Gcm();
        // Runs after sendRequest whatever its outcome, so a "-1" id can be stored.
        gcmStorage.storeRegistrationId(mContext, regid);

        // A null response is treated as a verification failure: contact sync flag "1" plus a
        // failure event.
        if (resp == null) {
            Commons.setContactSyncFlag(mContext, "1");
            bus.post(new HttpResponseObj(Commons.TAZA_HTTP_VERIFICATION_FAILED, null));
        } else {
            Commons.logIt("updateContactProfile", "here1 : " + resp.getHttpRespCode());
            // This code comes from the perm-user request, or from the pseudo codes set in
            // sendRequest.
            if (resp.getHttpRespCode() == 200) {
                Commons.logIt("updateContactProfile", "here2 : ");
                try {
                    Commons.setContactSyncFlag(mContext, "0");
                    JSONObject respJson = new JSONObject(resp.gethttpRespText());

                    // The response's "msisdns" string feeds ContactObj, whose JSON updates the
                    // contact profile. A parse error only prints a stack trace.
                    ContactObj conObj = new ContactObj(respJson.getString("msisdns"), mContext);
                    GcmFunctions gcmFunctions = new GcmFunctions(mContext);
                    gcmFunctions.updateContactProfile(conObj.getJson(), false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Every other code is forwarded as is, including the offline, wrong-code and
                // verification-failed pseudo codes.
                Commons.setContactSyncFlag(mContext, "1");
                bus.post(new HttpResponseObj(resp.getHttpRespCode(), null));
            }
        }
    }


    private HttpResponseObj sendRequest() {
        HttpResponseObj httpResp;
        // Offline skips GCM and all network calls and returns the internet-not-available pseudo
        // code.
        if (!Commons.isOnline(mContext)) {
            httpResp = new HttpResponseObj(Commons.TAZA_HTTP_INTERNET_NOT_AVAILABLE, "");
        } else {

            if (GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
                // The GCM instance is created lazily and then reused.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(mContext);
                }
                try {
                    // gcm.register is a blocking network call, which is why this runs inside a
                    // Runnable rather than on the UI thread.
                    regid = gcm.register(SENDER_ID);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    regid = "-1";
                }

            } else {
                regid = "-1";
            }

            Commons.logIt("Activation", "just before verify-user " + regid);
            // prepare the request and send it
            MultipartUtility req2;
            try {
                req2 = new MultipartUtility(" https://api.chatservice.example/users/create/" + Commons.getTempMsisdn(mContext), "UTF-8");

                // When an SMS_CODE preference already exists, reg_code is sent empty with an extra
                // "ss" field. Otherwise the entered smsCode is sent.
                if (Commons.SharedPrefExist(mContext, Commons.SMS_CODE)) {
                    Commons.logIt("Activation", "ssssssss");
                    req2.addFormField("verify-user", "");
                    req2.addFormField("reg_code", "");
                    req2.addFormField("ss", "");
                } else {
                    req2.addFormField("verify-user", "");
                    req2.addFormField("reg_code", smsCode);
                }
                req2.addFormField("token", Commons.getToken(mContext));

                httpResp = req2.finish2();
                Commons.logIt("updateContactProfile", "respponse back " + httpResp.getHttpRespCode());
                // A 200 here means the code was accepted. Subscribers get a 200 event before the
                // contacts upload, so a verify 200 followed by a perm-user 500 delivers 200 and
                // then 500.
                if (httpResp.getHttpRespCode() == 200) {
                    Commons.initClientSharedPref(mContext, Commons.getTempMsisdn(mContext));
                    Commons.startInstallationProgress(mContext);
                    bus.post(new HttpResponseObj(200, null));
                    ContactsManager contactsManager = new ContactsManager(mContext);
                    // Replaces the list field with the contacts fetched from the device, which are
                    // sent as a JSON string below.
                    list = contactsManager.fetchContacts2();

                    Commons.logIt("updateContactProfile", list.length() + "-" + regid);

                    MultipartUtility req3;
                    try {
                        req3 = new MultipartUtility(" https://api.chatservice.example/users/create/" + Commons.getTempMsisdn(mContext), "UTF-8");
                        if (Commons.SharedPrefExist(mContext, Commons.SMS_CODE))
                            req3.addFormField("ss", "");

                        req3.addFormField("perm-user", "");
                        req3.addFormField("token", Commons.getToken(mContext));
                        req3.addFormField("gcm_regid", regid);
                        req3.addFormField("contacts", list.toString());
                        // The installation progress is stopped before finish2 sends the contacts
                        // upload.
                        Commons.stopInstallationProgress(mContext);
                        // The perm-user response is returned directly, and its code drives
                        // registerUser.
                        return req3.finish2();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Commons.stopInstallationProgress(mContext);
                        // The contacts were not uploaded, so registration is not reported as done.
                        httpResp = new HttpResponseObj(Commons.TAZA_HTTP_VERIFICATION_FAILED, "");
                    }

                } else {
                    // Any non-200 verify response is rewritten to the wrong-SMS-code pseudo code,
                    // so a server 500 is reported as a wrong code.
                    Commons.logIt("updateContactProfile", "TAZA_HTTP_WRONG_SMS_CODE");
                    // wrong SMS code
                    httpResp.setHttpRespCode(Commons.TAZA_HTTP_WRONG_SMS_CODE);


                }

            } catch (IOException e) {
                // An IOException in the verify request is reported as a verification failure.
                e.printStackTrace();
                httpResp = new HttpResponseObj(Commons.TAZA_HTTP_VERIFICATION_FAILED, "");
            }
        }
        return httpResp;
    }
}
