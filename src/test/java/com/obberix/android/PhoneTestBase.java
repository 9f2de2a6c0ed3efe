package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import server.Backend;

/** Host parts for the background jobs: another user, the push service, the system running services, the network. */
public abstract class PhoneTestBase extends AppTestBase {
	/**
	 * CC is put in front of each Peer's number and is also sent as its country code.
	 */
	protected static final String CC = "49", ME = "4915111111111";
	protected PhoneContacts contacts;
	/**
	 * Holds one controller per service class that is not an IntentService, so a later start of the
	 * same class reaches the instance already created.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();

	@Before
	public void freshPhone() throws Exception {
		// Registered under the com.android.contacts authority, so the app's contacts queries in
		// each test reach a new, empty PhoneContacts.
		contacts = Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
	}

	@After
	public void routeBack() {
		System.clearProperty("https.proxyHost");
	}

	/** Another phone's user, registered through the server's API the way the app registers. */
	protected static class Peer {
		final String msisdn, token;

		/**
		 * The three registration calls must run in this order. Activation returns the token,
		 * verification sends the SMS code the backend issued for this number, and the last call
		 * sends the peer's contact numbers as a JSON array.
		 */
		Peer(String number, String... contacts) throws Exception {
			msisdn = CC + number;
			token = new JSONObject(call("users/create/" + msisdn, null, "actv-user", "None", "country_code", CC)).getString("token");
			call("users/create/" + msisdn, null, "verify-user", "", "reg_code", Backend.smsCode(msisdn), "token", token);
			call("users/create/" + msisdn, null, "perm-user", "", "token", token, "gcm_regid", "peer", "contacts", new JSONArray(Arrays.asList(contacts)).toString());
		}

		/**
		 * fields holds name/value pairs: fields[i] is a name and fields[i + 1] its value, so an
		 * odd count throws on the last index. Any status other than 200 fails the test, with the
		 * path as the message.
		 */
		static String call(String path, File file, String... fields) throws Exception {
			MultipartUtility m = new MultipartUtility("https://api.chatservice.example/" + path, "UTF-8");
			for (int i = 0; i < fields.length; i += 2)
				m.addFormField(fields[i], fields[i + 1]);
			if (file != null)
				m.addFilePart("uploaded_file", file);
			HttpResponseObj r = m.finish2();
			assertEquals(path, 200, r.getHttpRespCode());
			return r.gethttpRespText();
		}

		/**
		 * Addresses the post to the single number in to, and returns the cid the server gives
		 * back.
		 */
		int post(String text, File image, String to) throws Exception {
			return new JSONObject(call("posts/create/" + msisdn, image, "token", token, "text", text,
					"json_permi", "{\"msisdns\":[\"" + to + "\"]}")).getInt("cid");
		}

		void comment(int cid, String text, boolean sound) throws Exception {
			call("comments/create/" + msisdn + "/" + cid, null, "token", token, "text", text, "sound_enabled", String.valueOf(sound));
		}
	}

	/** The push service: the server's pushes for this phone go to GcmBroadcastReceiver. */
	protected void deliverPushes() throws Exception {
		for (Map<String, String> extras : Backend.takePushes(Commons.getMsisdn(app)))
			push(extras);
	}

	protected void push(Map<String, String> extras) throws Exception {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (Map.Entry<String, String> e : extras.entrySet())
			i.putExtra(e.getKey(), e.getValue());
		app.sendBroadcast(i);
		runServices();
	}

	/** The system: runs the services the app started, one instance per class. */
	@SuppressWarnings("unchecked")
	protected void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the queue of started services. The main looper is idled after each one, so
		// services started by the one that just ran are picked up in the same loop. Intents with
		// no component are skipped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			if (i.getComponent() == null)
				continue;
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			// An IntentService gets a new instance for each intent. Any other class is created
			// once with start id 1, and later starts reuse the stored controller with start id 2.
			if (IntentService.class.isAssignableFrom(c))
				Robolectric.buildIntentService((Class<? extends IntentService>) c, i).create().handleIntent();
			else if (services.containsKey(c))
				services.get(c).withIntent(i).startCommand(0, 2);
			else
				services.put(c, Robolectric.buildService(c, i).create().startCommand(0, 1));
		}
	}

	/**
	 * Consumes the started-services queue up to the first intent for the given class. Intents
	 * before it are lost, and null means none was queued.
	 */
	protected Intent nextStarted(Class<?> service) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()))
				return i;
		return null;
	}

	/** Connectivity as the phone reports it; while off, no connection gets through. */
	protected void network(boolean on) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Only Wi-Fi is reported, connected or disconnected according to on. The mobile entry is
		// cleared, so the active network is either that Wi-Fi or none.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setActiveNetworkInfo(on ? wifi : null);
		// The proxy port is set in both cases; whether the proxy is used depends only on the host
		// property being present.
		if (on)
			routeBack();
		else
			System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
	}

	protected File file(String name, int size) throws Exception {
		File f = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	protected String notice() {
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the notification with id 0 after idling the looper, and returns its content text,
		// or an empty string when none is posted.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return n == null ? "" : shadowOf(n).getContentText().toString();
	}

	protected List<String> rows(String sql) {
		Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery(sql, null);
		List<String> l = new ArrayList<String>();
		while (c.moveToNext())
			l.add(c.getString(0));
		c.close();
		return l;
	}

	/** The feed row with this text (or cid). */
	protected Feed feed(String key) {
		// Scans the whole feed and keeps the last match, so when texts repeat, the later row in
		// cursor order wins. Returns null when nothing matches.
		DBHelper.FeedCursor c = DBHelper.getInstance(app).queryFeed();
		Feed f = null;
		while (c.moveToNext())
			if (key.equals(c.getFeed().getText()) || key.equals(c.getFeed().getCid()))
				f = c.getFeed();
		c.close();
		return f;
	}
}
