/*
 * Registers the device for SMS activation. It posts the network code, country code and SIM/device
 * identifiers to the users endpoint. It saves the returned token and reports the outcome as an
 * HttpResponseObj event on the default EventBus: TAZA_HTTP_OK or TAZA_HTTP_EXCEPTION. The
 * constructor already stores the country code and msisdn before run is called.
 */
package com.obberix.android.runnables;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obberix.android.Commons;
import com.obberix.android.HttpResponseObj;
import com.obberix.android.MultipartUtility;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SendForSms implements Runnable {

    HttpResponseObj response;
    String TAG = "SendForSms";
    String pmsisdn;
    String mcc;
    Context ctx;
    TelephonyManager mTelephonyMgr;
    /**
     * When set, ss and fs each add an empty form field of the same name to the request.
     */
    boolean ss;
    EventBus bus = EventBus.getDefault();
    public boolean fs =false;

    public SendForSms(String mcc, String mnc, Context ctx, boolean ss,boolean fs) {
        // The msisdn sent in the URL is the two codes joined as text. For example, mcc "404" and
        // mnc "45" give "40445".
        pmsisdn = mcc + mnc;
        this.mcc = mcc;
        this.ctx = ctx;
        this.ss = ss;
        this.fs=fs;

        // Storage happens at construction time, so it takes effect even if run is never executed
        // or the request fails.
        Commons.saveCountryCodeAndMsisdn(ctx, mcc, mnc);
    }

    @Override
    public void run() {

        TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            MultipartUtility multipart = new MultipartUtility(" https://dc.messaging.example/users/create/" + pmsisdn, "UTF-8");
            // Reading these identifiers can throw SecurityException, which is caught with
            // IOException below.
            multipart.addFormField("EI",
                    "SI:" + mTelephonyMgr.getSubscriberId() + ","
                            + "SN:" + mTelephonyMgr.getSimSerialNumber() + ","
                            + "DN:" + Commons.getDeviceName());
            multipart.addFormField("country_code", mcc);

            multipart.addFormField("actv-user", "None");
            Commons.logIt(TAG, "ss " + ss+" fs "+fs);
            if(ss)multipart.addFormField("ss", "");
            if(fs)multipart.addFormField("fs","");


            response = multipart.finish2();
            // Only 200 and 201 are treated as success; each records the SMS request and saves the
            // returned token.
            if (response.getHttpRespCode() == 200) {
                Commons.logIt(TAG, "in 200");
                Commons.smsRequestSent(ctx, pmsisdn);

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(response.gethttpRespText());
                    Commons.saveToken(ctx, jsonObj.getString("token"));

                    if (jsonObj.has("calling-from")) {
                        // The optional "calling-from" number is kept in a static field on Commons,
                        // where it is shared process-wide.
                        Commons.CALLING_NUMBER = jsonObj.getString("calling-from");
                        Commons.logIt(TAG, "in calling-number:" + Commons.CALLING_NUMBER);
                    }

                    bus.post(new HttpResponseObj(Commons.TAZA_HTTP_OK, null));


                } catch (JSONException e) {
                    e.printStackTrace();
                    bus.post(new HttpResponseObj(Commons.TAZA_HTTP_EXCEPTION, null));
                }
            } else if (response.getHttpRespCode() == 201) {
                Commons.logIt(TAG, "in 201");
                // Unlike the 200 case, 201 first saves an empty SMS code and never reads
                // "calling-from".
                Commons.saveSmsCode(ctx, "");
                Commons.smsRequestSent(ctx, pmsisdn);
                JSONObject jsonObj;

                Commons.logIt("activations", "token response received");

                try {
                    jsonObj = new JSONObject(response.gethttpRespText());
                    Commons.saveToken(ctx, jsonObj.getString("token"));
                    bus.post(new HttpResponseObj(Commons.TAZA_HTTP_OK, null));
                } catch (JSONException e) {
                    e.printStackTrace();
                    bus.post(new HttpResponseObj(Commons.TAZA_HTTP_EXCEPTION, null));
                }
            } else {
                // Any other status code is logged and reported as an exception event.
                Commons.logIt(TAG, "in else response.getHttpRespCode():" + response.getHttpRespCode());
                bus.post(new HttpResponseObj(Commons.TAZA_HTTP_EXCEPTION, null));
            }
        } catch (IOException | SecurityException e) {
            // SecurityException: the device identifiers need the phone-state permission.
            e.printStackTrace();
            // Subscribers get the same exception event for network failures, permission failures
            // and bad JSON.
            bus.post(new HttpResponseObj(Commons.TAZA_HTTP_EXCEPTION, null));
        }
    }
}
