/*
 * Drives the launcher through the licence, login and activation screens under Robolectric, against
 * the backend that AppTestBase starts for each test. It checks each way a phone gets activated: a
 * typed code, an SMS arriving in the inbox, a matching device account and a ringing call. launch
 * builds the activity and keeps its controller, and login walks the licence and country spinner up
 * to the activation screen. shown and view read whichever fragment fills the container, so a
 * lookup finds only the current screen's views. Work on app threads is awaited with waitFor, and
 * timers run by advancing the main looper's clock.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.obberix.android.runnables.RegisterUser;
import com.obberix.android.runnables.SendForSms;

import server.Backend;

/** Licence, login and the ways of activating, from the launcher. */
public class ActivationTest extends AppTestBase {
	/**
	 * Nine digits, which login accepts; the 8-digit "12345678" used in
	 * loginRefusesShortNumberOfflineAndFailedRequest is refused as short.
	 */
	static final String NUMBER = "151234567";
	/**
	 * Set by each launch, so it always points at the activity built most recently.
	 */
	ShekoMakoActivity activity;

	/** The phone's SMS inbox (host part): newest message first. */
	public static class SmsInbox extends ContentProvider {
		/**
		 * Kept oldest first; query reverses it. Tests may append to it directly, but then they
		 * must call notifyChange themselves, as smsCodeIsFoundBehindNewerMessages does, because
		 * only insert notifies.
		 */
		final List<String> bodies = new ArrayList<String>();
		/**
		 * Returning true tells the framework the provider is ready to serve queries.
		 */
		public boolean onCreate() { return true; }
		/**
		 * Ignores the projection, selection and sort, and always returns every message as (_id,
		 * body). For bodies ["A", "B"], the rows come out (2, "B") then (1, "A"), so the newest
		 * message is read first.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
			MatrixCursor c = new MatrixCursor(new String[]{"_id", "body"});
			for (int i = bodies.size(); i > 0; i--)
				c.addRow(new Object[]{i, bodies.get(i - 1)});
			return c;
		}
		/**
		 * Appends the body and notifies observers of the same URI, which is how the app learns
		 * that a text has arrived.
		 */
		public Uri insert(Uri uri, ContentValues v) {
			bodies.add(v.getAsString("body"));
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}
		/**
		 * Only query and insert matter to these tests; the other operations report that nothing
		 * changed.
		 */
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The fragment in the single container, that is, the screen the user sees now.
	 */
	Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Finds views only inside the current fragment's layout, so it must follow a screen change,
	 * not run before it.
	 */
	View view(int id) {
		return shown().getView().findViewById(id);
	}

	/**
	 * Kept so a test can pause, stop and later resume the same activity.
	 */
	ActivityController<ShekoMakoActivity> controller;

	/** The phone book (host part) is read while registering; it cuts the network, so the upload fails. */
	public static class BookCuttingNetwork extends PhoneContacts {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The backend is stopped before super.query runs, so the book is still read in full,
			// and only the upload that follows it fails.
			Backend.stop();
			return super.query(uri, projection, selection, args, sort);
		}
	}

	void launch() {
		// setup() takes the activity through create, start and resume, and the first fragment is
		// added during that.
		controller = Robolectric.buildActivity(ShekoMakoActivity.class).setup();
		activity = controller.get();
		// Runs the tasks posted during startup so that the first screen is in place.
		idle();
	}

	void idle() {
		// Runs the tasks already due on the main looper without moving its clock; timers need
		// idleFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Licence, then login with a country from the spinner; returns the full number once activation shows. */
	String login() throws Exception {
		// Each login starts from a fresh launch, which is why calling it twice in one test gives
		// two activities.
		launch();
		view(R.id.iAgreeButton).performClick();
		// Lets the fragment swap from licence to login happen.
		idle();
		((Spinner) view(R.id.spinner1)).setSelection(5);
		// The spinner's selection is delivered through the looper, and only then is the country
		// code written into the mcc field.
		idle();
		String cc = ((EditText) view(R.id.mcc)).getText().toString();
		// The mcc field must hold the code at index 5 of the country codes array, matching the
		// spinner position.
		assertEquals(activity.getResources().getStringArray(R.array.countries_codes_array)[5], cc);
		typeNumber(NUMBER);
		// Confirms the number in the dialog that opens after done is pressed; that confirmation
		// sends the SMS request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The request runs off the main thread, so the screen change has to be polled for.
		waitFor("activation screen", () -> shown() instanceof ActivationFragment);
		// The full number is the country code followed by the nine digits, the form the backend
		// keys its codes by.
		return cc + NUMBER;
	}

	void typeNumber(String number) {
		((EditText) view(R.id.mnc)).setText(number);
		// done checks the number's length and the network, and shows either a toast or the
		// confirmation dialog.
		view(R.id.done).performClick();
		// Lets the toast or dialog appear before the caller reads it.
		idle();
	}

	void waitForFeed(String number) throws Exception {
		// The flag "0" marks a finished contacts upload here; failedContactsUploadIsNoSuccess
		// shows "1" after a failed one.
		waitFor("feed and contacts upload", () -> shown() instanceof ShekoMakoFragment && "0".equals(Commons.getContactSyncedCflag(app)));
		// Only after this wait is the number stored as the active msisdn.
		assertEquals(number, Commons.getMsisdn(app));
	}

	@Test
	public void licenceAgreeShowsLogin() {
		launch();
		assertTrue(shown() instanceof LicenseFragment);
		view(R.id.iAgreeButton).performClick();
		idle();
		assertTrue(shown() instanceof LoginFragment);
	}

	@Test
	public void pendingNumberSkipsLicenceAndLogin() throws Exception {
		// The assertion below depends on this: with no known calling number, reopening the
		// activation screen must not ask for a new SMS.
		Commons.CALLING_NUMBER = "";
		Commons.saveCountryCodeAndMsisdn(app, "93", NUMBER);
		// Together with the line above, this leaves the state a sent request would leave behind,
		// so launch opens activation directly.
		Commons.smsRequestSent(app, "93" + NUMBER);
		launch();
		assertTrue(shown() instanceof ActivationFragment);
		// with no calling number known, no SMS is asked for again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// A real pause, since a repeated request would run on another thread and needs wall-clock
		// time to reach the backend.
		Thread.sleep(500);
		assertNull(Backend.smsCode("93" + NUMBER));
	}

	@Test
	public void loginSendsForSmsAndShowsActivation() throws Exception {
		String number = login();
		assertNotNull(Backend.smsCode(number));
		assertEquals(number, Commons.getTempMsisdn(app));
	}

	@Test
	public void typedCodeActivates() throws Exception {
		String number = login();
		((EditText) view(R.id.editText1)).setText(Backend.smsCode(number));
		view(R.id.emojiButon).performClick();
		waitForFeed(number);
	}

	@Test
	public void smsFromInboxActivates() throws Exception {
		// Registered before login so that the provider already answers when the app watches the
		// inbox.
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		String number = login();
		ContentValues sms = new ContentValues();
		// The code follows the text's colon, the form the app reads from the inbox.
		sms.put("body", "Your Taza validation code:" + Backend.smsCode(number));
		// insert notifies the inbox URI, so this single call both stores the text and wakes the
		// app.
		activity.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		waitForFeed(number);
	}

	@Test
	public void matchingAccountActivatesWithoutCode() throws Exception {
		String cc = app.getResources().getStringArray(R.array.countries_codes_array)[5];
		shadowOf(AccountManager.get(app)).addAccount(new Account("+" + cc + " " + NUMBER, "com.google"));
		String number = login();
		EditText code = (EditText) view(R.id.editText1);
		// One second of looper time passes; the empty code field shows that nothing was typed or
		// filled in, yet the feed is still reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", code.getText().toString());
		waitForFeed(number);
	}

	@Test
	public void replyWhileInBackgroundShowsActivation() throws Exception {
		launch();
		view(R.id.iAgreeButton).performClick();
		idle();
		typeNumber(NUMBER);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity is stopped right after the request is confirmed, so the reply arrives while
		// it is in the background.
		controller.pause().stop();
		// The temporary msisdn is written once the request is answered, which proves the reply
		// came in during the stop.
		waitFor("the request", () -> Commons.getTempMsisdn(app).endsWith(NUMBER));
		// Gives the reply handling a moment before the activity comes back.
		Thread.sleep(200);
		controller.start().resume();
		// On resume the activation screen has to appear, even though the reply arrived while the
		// activity was stopped.
		waitFor("activation screen", () -> shown() instanceof ActivationFragment);
	}

	@Test
	public void anotherNumberAfterAMatchedOneWaitsForItsCode() throws Exception {
		String cc = app.getResources().getStringArray(R.array.countries_codes_array)[0];
		shadowOf(AccountManager.get(app)).addAccount(new Account("+" + cc + " " + NUMBER, "com.google"));
		launch();
		view(R.id.iAgreeButton).performClick();
		idle();
		// With the backend down, the first request, whose number matches the account, fails.
		Backend.stop();
		typeNumber(NUMBER);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String failed = app.getString(R.string.please_try_activating_again);
		waitFor("the failure alert", () -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		Backend.start();
		// Spaces are dropped from the number, so the request goes out for code + "1512345678", a
		// number the account does not match.
		typeNumber("15 1234 5678");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("activation screen", () -> shown() instanceof ActivationFragment);
		// The backend texted the second number, so activation waits for that number's code instead
		// of using the earlier match.
		assertNotNull(Backend.smsCode(cc + "1512345678"));
	}

	@Test
	public void failedContactsUploadIsNoSuccess() throws Exception {
		// The contacts authority now serves BookCuttingNetwork, so reading the book cuts the
		// backend during registration.
		Robolectric.setupContentProvider(BookCuttingNetwork.class, "com.android.contacts");
		// Both jobs run synchronously on the test thread, with no activity involved.
		new SendForSms("49", NUMBER, app, false, false).run();
		new RegisterUser(Backend.smsCode("49" + NUMBER), app).run();
		// "1" records that the upload failed, unlike the "0" waitForFeed expects after a
		// successful one.
		assertEquals("1", Commons.getContactSyncedCflag(app));
	}

	@Test
	public void missedCallActivates() throws Exception {
		String number = login();
		// A ringing phone-state broadcast whose incoming number is the one the backend says it
		// calls from, which is how a missed call activates.
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, Backend.callingFrom(number));
		app.sendBroadcast(ringing);
		waitForFeed(number);
	}

	@Test
	public void callMeAfterTheTimerAsksForACall() throws Exception {
		String number = login();
		// The call-me button is hidden while the timer runs.
		assertEquals(View.INVISIBLE, view(R.id.callMe).getVisibility());
		// 61 s of looper time passes the timer, and the button shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.VISIBLE, view(R.id.callMe).getVisibility());
		// Showing the button does not ask for a call; only a click does.
		assertFalse(Backend.callAsked(number));
		view(R.id.callMe).performClick();
		waitFor("the call", () -> Backend.callAsked(number));
	}

	@Test
	public void backReturnsToLoginAndClearsRequest() throws Exception {
		// The account matches the first login's number, so that request alone could activate
		// without a code.
		String cc = app.getResources().getStringArray(R.array.countries_codes_array)[5];
		Account account = new Account("+" + cc + " " + NUMBER, "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		login();
		// Back is pressed while the activation screen is shown.
		view(R.id.backButton).performClick();
		idle();
		assertTrue(shown() instanceof LoginFragment);
		// Going back clears the pending request along with the screen.
		assertEquals("", Commons.getTempMsisdn(app));
		// the next request, which no device account matches, waits for its code
		AccountManager.get(app).removeAccountExplicitly(account);
		login();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", ((EditText) view(R.id.editText1)).getText().toString());
	}
	@Test
	public void loginRefusesShortNumberOfflineAndFailedRequest() throws Exception {
		launch();
		view(R.id.iAgreeButton).performClick();
		idle();
		typeNumber("12345678");
		// Eight digits are too short: a toast is shown and no dialog opens.
		assertEquals(app.getString(R.string.short_number), ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network makes done refuse with a toast before any request is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		typeNumber(NUMBER);
		assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With the phone-state permission taken away, the request fails and the "try again" alert
		// appears.
		shadowOf(phone).setReadPhoneStatePermission(false);
		typeNumber(NUMBER);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String failed = app.getString(R.string.please_try_activating_again);
		waitFor("the refused identifiers", () -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		shadowOf(phone).setReadPhoneStatePermission(true);
		// Kept so the next wait can tell a new alert from this one, since both show the same
		// message.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		Backend.stop();
		typeNumber(NUMBER);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a different dialog with the failure message, caused this time by the stopped
		// backend.
		waitFor("the failure alert", () -> ShadowAlertDialog.getLatestAlertDialog() != refused && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// None of the failures leaves the login screen.
		assertTrue(shown() instanceof LoginFragment);
	}

	@Test
	public void activationRefusesEmptyWrongAndOfflineCode() throws Exception {
		String number = login();
		// An empty field is refused at once with a toast, before any request.
		view(R.id.emojiButon).performClick();
		assertEquals("Please enter the activation code", ShadowToast.getTextOfLatestToast());
		((EditText) view(R.id.editText1)).setText("0" + Backend.smsCode(number));
		view(R.id.emojiButon).performClick();
		String wrong = app.getString(R.string.sms_code_is_wrong);
		waitFor("wrong code toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline, even the right code is refused, with a different toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		((EditText) view(R.id.editText1)).setText(Backend.smsCode(number));
		view(R.id.emojiButon).performClick();
		String offline = app.getString(R.string.internet_not_available);
		waitFor("offline toast", () -> offline.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown() instanceof ActivationFragment);
		// The msisdn stays empty, so none of the three attempts activated the phone.
		assertEquals("", Commons.getMsisdn(app));
	}

	@Test
	public void smsCodeIsFoundBehindNewerMessages() throws Exception {
		// The provider instance is kept so that messages can be placed in its list without insert.
		SmsInbox inbox = Robolectric.setupContentProvider(SmsInbox.class, "sms");
		String number = login();
		// The code is enclosed by colons here, with more text after it.
		inbox.bodies.add("Your Taza validation code:" + Backend.smsCode(number) + ":valid for one hour");
		// Added last, this becomes the newest message and the first row of the query. It also has
		// a colon, so reading only the newest row would not give the code.
		inbox.bodies.add("See you at 10:30");
		// A single notification for both messages, since bodies.add does not notify.
		app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		waitForFeed(number);
	}
}
