/*
 * Static toolbox for the app: constants for server endpoints, content URIs, result and type codes,
 * preference keys and media folders, plus helpers used across screens. Most helpers read or write
 * one private SharedPreferences file through getAppPreferences, so registration (number, country
 * code, token, SMS state), slang, silent and contact-sync settings all share one store. Other
 * helpers play and measure bundled sound effects, copy them to external storage, toggle
 * PhoneStateReceiver, start and stop the InstallationProgress service, parse links and YouTube
 * ids, load images through Universal Image Loader, format durations and move files.
 * playSoundEffect needs soundPool and the en_* sample ids set first, and stopInstallationProgress
 * acts only after startInstallationProgress.
 */
package com.obberix.android;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Commons {


	public static final String TEMP_MSISDN = "TEMP_MSISDN";
		public final static String NEW_POST_URL = "https://api.sample-host.example/posts/create/";
		public final static String NEW_VIDEO_POST_URL = "https://api.sample-host.example/posts/create/";
		public final static String NEW_COMMENT_URL = "https://api.sample-host.example/comments/create/";
		public final static String FEED_SYNC_URL = "https://api.sample-host.example/posts/getall/";
		public final static String FEED_URI = "content://com.obberix.android/feed";
		public final static String COMMENT_URI = "content://com.obberix.android/comment";
		public final static String PROFILE_UPDATE_URL = "https://api.sample-host.example/users/update/";
		public final static String USER_ACTIVATION_SERVER = " https://api.sample-host.example/users/create/";
		public final static String CONTACTS_CREATE_URL = "https://api.sample-host.example/contacts/create/";
		public final static String CONTACTS_DELETE_URL = "https://api.sample-host.example/contacts/delete/";
		public final static String CONTACTS_UPDATE_URL = "https://api.sample-host.example/contacts/update/";
		public final static String CONTACT_UPDATE_CONFIRM = "https://api.sample-host.example/contacts/confirm/";
		public final static String NID_CONFIRMATION_URL = "https://api.sample-host.example/notifications/confirm/";
		public final static String DEBUG_URL = "https://api.sample-host.example/app/debug";
		
	public static final String CONTACT_HAS_APP="1",CONTACT_DOES_NOT_HAVE_APP="0";
	public static final int MAX_IMAGE_SELECTION = 10,NUMBER_OF_WHO_SEES_THIS_IMAGES = 3;  
	public static final int RESERVED_MSISDNS = 10;
	public static final String APP_VERSION = "30";
	public static final String TAG = "ShekoApp";
	public static final int COLLAGE_MAX_IMAGE_SELECTION = 5;
	public static final String FRIEND_REQUEST_STRING = "Friend Request",
			TAZA_INVITE_FRIEND_STRING = "Invite a friend",
			TAZA_ADS_STRING = "Ads",
			TAZA_ANNOUNCEMENT_STRING = "Announcement";
	public static final int TAZA_ACTIVATED_VIA_CALL = 10006,
						    TAZA_HTTP_OK = 2000,
							TAZA_HTTP_OK_WITH_CALL_NUMBER = 2001,
							TAZA_HTTP_OK_WITHOUT_CALL_NUMBER = 2002,
							TAZA_HTTP_OK_SS=2003,
							TAZA_HTTP_INTERNET_NOT_AVAILABLE = 10000,
							TAZA_HTTP_EXCEPTION = 10001,
							TAZA_HTTP_CREATING_USER_ONLY=10002,
							TAZA_HTTP_VERIFICATION_FAILED=10003,
							TAZA_HTTP_ACTIVATION_FAILED=10004,
							TAZA_HTTP_WRONG_SMS_CODE=10005;

	/**
	 * Values repeat across groups (1 is a friend request, an image post and a sent message), so a
	 * code only has meaning together with the kind of field it is stored in.
	 */
	public static final int FRIEND_REQUEST=1,
							TAZA_ANNOUNCEMENT=2,
							TAZA_ADS=3,
							TAZA_FRIEND_SUGG=4,
							IMAGE_POST = 1,
							VIDEO_POST = 0,
							TEXT_POST = 2,
							URL_POST = 4,
							COLLAGE_POST = 3,
							CIRCLE_IMAGE_POST = 5,
							AUDIO_POST = 6,
							SENT_SUCCESSFULLY = 1,
							INCOMING_MESSAGE = 2,
							VIDEO_SENDING_FAILED = 3,
							NOT_SENT_YET=0,
							DOWNLOADING_MEDIA_FAILED = 7,
							DOWNLOADING_MEDIA = 8,
							TEXT_NOT_SENT_YET = 6,
							IMAGE_NOT_SENT_YET = 5,
							VIDEO_NOT_SENT_YET = 4,
							NOT_ALLOWED = 9;

	public static final String PREFS_APP_FILE = "APP";
	/**
	 * Paths relative to the external storage root; callers prepend
	 * Environment.getExternalStorageDirectory(), as the *Dir constants below and
	 * getSoundEffectFilePath do.
	 */
	public final static String postImages =  "/Taza/media/Taza Images/";
	public final static String profileImages = "/Taza/media/.profile images/";
	public final static String cireclImages = "/Taza/media/circle camera/";
	public final static String postVideos =   "/Taza/media/Taza Videos/";
	public final static String thumbnails =   "/Taza/media/.thumbnails/";
	public final static String bimages =   "/Taza/media/.bimages/";
	public final static String audio =   "/Taza/media/Taza Audios/";
	public final static String soundEffects =   "/Taza/media/.mixer/";
	public static final String PROPERTY_IRAQI_SLANG="iraqiSlang";
	public static final String PROPERTY_HEBREW_SLANG="hebrewSlang";
	public static final String PROPERTY_ROMANIAN_SLANG="romanisnSlang";
	public static final String PROPERTY_SWEDISH_SLANG="swedishSlang";
	public static final String PROPERTY_URDU_SLANG="urduSlang";
	public static final String PROPERTY_ESP_SLANG="espSlang";
	public static final String PROPERTY_ENGLISH_SLANG="engSlang";
	public static final String PROPERTY_DEUTSCH_SLANG="deSlang";
	public static final String PROPERTY_DANISH_SLANG="daSlang";
	public static final String PROPERTY_SLIENT = "silent",
								PROPERTY_SOUND_STICKERS = "soundSticker",
								PROPERTY_FIRST_TIME_OPENED = "firstTime",
								PROPERTY_SHOWCASE_TAZA_POST = "showcase_taza_post",
								PROPERTY_SHOWCASE_CONTACTS = "showcase_taza_contacts",
								PROPERTY_SHOWCASE_FEED_VIEW = "showcase_main_view";

	public static final String CONTACT_SYNCED="contact_synced", //taza contact sync 
								CONTACT_SYNCED_TRUE ="0", // does not need to sync
								CONTACT_SYNCED_FALSE="1"; // neeeds to sync

	public static final String TITLE="title";
	public static final String VALUE="value";

	public static final String MSISDN="msisdn_without_country_code";
	public static final String COUNTRY_CODE="country_code";
	public static final String SMS_CODE="sms_code";
	public static final String SMS_REQUESTED="sms_requested";
	public static final String SMS_REQUESTED_TRUE="1";
	public static final String PROPERTY_MSISDN="msisdn";
	public static final String TOKEN="token";
	public static final String HTTP_CHARSET = "UTF-8";
	public static final int SMS_WAIT_TIME = 60000;
	/**
	 * Absolute forms of the relative paths above, built once when the class loads, so they keep
	 * the storage root in effect at that moment.
	 */
	public static final String postImagesDir = Environment
			.getExternalStorageDirectory().toString()
			+ "/Taza/media/Taza Images/";
	public static final String profileImagesDir = Environment
			.getExternalStorageDirectory().toString()
			+ "/Taza/media/.profile images/";
	public static final String tazaCireclImagesDir = Environment
			.getExternalStorageDirectory().toString()
			+ "/Taza/media/circle camera/";
	public static final String videosDir = Environment
			.getExternalStorageDirectory().toString()
			+ "/Taza/media/Taza Videos/";
	public static final String thumbnailDir = Environment
			.getExternalStorageDirectory().toString()
			+ "/Taza/media/.thumbnails/";
	public static String CALLING_NUMBER = "";
	public static Group gGroup = new Group();

	public static boolean IS_PLAYING = false;

	public static boolean GLOBAL_SOUND_STICKER_ENABLED = false; // for global off 
	public static boolean LOCAL_SOUND_STICKER_ENABLED = true; // determins which sticker to play for local test


	/**
	 * Set by startInstallationProgress and cleared by stopInstallationProgress, so each sends its
	 * intent only once per start/stop cycle.
	 */
	static boolean isProgressStarted = false;

	/**
	 * Shared by playSoundEffect: the en_* fields must hold sample ids returned by loading sounds
	 * into this pool before any play call, otherwise play gets id 0 or a null pool.
	 */
	public static SoundPool soundPool;
	public static int en_awesome; // en for english slang
	public static int en_cool;
	public static int en_hello;
	public static int en_lol;
	public static int en_sorry;
	public static int en_thanks;
	public static int en_whatsup;
	public static int en_yup;

	public static int BLOBIN;
	public static int BLOBOUT;
	/**
	 * Seeds a freshly registered client: stores the number under the msisdn key that getMsisdn and
	 * AppConfirmed read, resets the three showcase counters to 0 and turns five slang flags off.
	 * The literal keys match PROPERTY_ENGLISH/IRAQI/HEBREW/URDU/ESP_SLANG; the other slang keys
	 * stay absent and getSlang reads them as false. setSilent commits its own edit first, then
	 * this batch is committed.
	 */
	public static void initClientSharedPref(Context context,
			String msisdnWithoutCcode) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_MSISDN,
				msisdnWithoutCcode);
		editor.putInt(Commons.PROPERTY_SHOWCASE_FEED_VIEW, 0);
		editor.putInt(Commons.PROPERTY_SHOWCASE_TAZA_POST, 0);
		editor.putInt(Commons.PROPERTY_SHOWCASE_CONTACTS, 0);
		editor.putBoolean("engSlang", false);
		editor.putBoolean("iraqiSlang", false);
		editor.putBoolean("hebrewSlang", false);
		editor.putBoolean("urduSlang", false);
		editor.putBoolean("espSlang", false);

		setSilent(context, false);
		editor.commit();
	}

	/**
	 * Maps a sound name to its preloaded sample id and plays it once at full left and right
	 * volume, priority 1, no loop and normal rate; a name outside the eight cases plays nothing.
	 */
	public static void playSoundEffect(String music) {
		logIt("playSoundEffect", "Playing sound now "+music);
		switch (music) {
		case "en_awesome":
			soundPool.play(en_awesome, 1, 1, 1, 0, 1);
			break;
		case "en_cool":
			soundPool.play(en_cool, 1, 1, 1, 0, 1);
			break;
		case "en_hello":
			soundPool.play(en_hello, 1, 1, 1, 0, 1);
			break;
		case "en_lol":
			soundPool.play(en_lol, 1, 1, 1, 0, 1);
			break;
		case "en_sorry":
			soundPool.play(en_sorry, 1, 1, 1, 0, 1);
			break;
		case "en_thanks":
			soundPool.play(en_thanks, 1, 1, 1, 0, 1);
			break;
		case "en_whatsup":
			soundPool.play(en_whatsup, 1, 1, 1, 0, 1);
			break;
		case "en_yup":
			soundPool.play(en_yup, 1, 1, 1, 0, 1);
			break;
		}


	}

	/**
	 * Returns a bundled sound's length in milliseconds, read from its metadata. Only the eight
	 * listed names open a descriptor, and setDataSource needs one, so music must be one of them.
	 */
	public static int getDuration(String music, Context c) {
		logIt("getDuration", "Playing sound now "+music);
		AssetFileDescriptor afd = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		switch (music) {
		case "en_awesome":			
			afd = c.getResources().openRawResourceFd(R.raw.en_awesome);
			break;
		case "en_cool":
			afd = c.getResources().openRawResourceFd(R.raw.en_cool);
			break;
		case "en_hello":
			afd = c.getResources().openRawResourceFd(R.raw.en_hello);
			break;
		case "en_lol":
			afd = c.getResources().openRawResourceFd(R.raw.en_lol);
			break;
		case "en_sorry":
			afd = c.getResources().openRawResourceFd(R.raw.en_sorry);
			break;
		case "en_thanks":
			afd = c.getResources().openRawResourceFd(R.raw.en_thanks);
			break;
		case "en_whatsup":
			afd = c.getResources().openRawResourceFd(R.raw.en_whatsup);
			break;
		case "en_yup":
			afd = c.getResources().openRawResourceFd(R.raw.en_yup);
			break;
		}
		// Raw resources are stored inside the package file, so the retriever is given the
		// descriptor plus the resource's start offset and length, not a path.
		mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// The duration metadata is a decimal string of milliseconds, for example "1500" gives
		// 1500.
		int millSecond = Integer.parseInt( durationStr );
		try {
			mmr.release();
			afd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return millSecond;
	}	

	/**
	 * Returns the path of a raw resource copied into the .mixer folder on external storage, named
	 * by its resource entry name with no extension. The copy happens only on the first call for a
	 * resource; later calls return the existing file's path at once.
	 */
	public static String getSoundEffectFilePath(Context c, int resId){
		//Create folder for sound effects
		String effectsDir = Environment.getExternalStorageDirectory().toString() + soundEffects;
		File folder = new File(effectsDir);
		folder.mkdirs();
		logIt("shellLine", "File Path "+effectsDir+c.getResources().getResourceEntryName(resId));
		InputStream in = null;
		File soundEffectFile = null;
		soundEffectFile = new File(effectsDir+c.getResources().getResourceEntryName(resId));

		//copy the raw resource out only if it is not there yet
		if (!soundEffectFile.exists()) {
			logIt("shellLine", "it doesn't exit");
			in = c.getResources().openRawResource(resId);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(soundEffectFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// The folder cannot be written: nothing is copied, and the path names no file.
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return soundEffectFile.toString();
			}

			// Copies in 1 KB chunks until read returns -1 at end of stream.
			byte[] buff = new byte[1024];
			int read = 0;

			try {
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A partial copy is removed, so the next call copies again.
				soundEffectFile.delete();
			}finally{
				try {
					in.close();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}

		return soundEffectFile.toString();

	}

	/**
	 * Records the number an SMS code was requested for; resetSmsRequestSent removes the same two
	 * keys plus any saved code.
	 */
	public static void smsRequestSent(Context context, String msisdn) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TEMP_MSISDN, msisdn);
		editor.putString(SMS_REQUESTED, SMS_REQUESTED_TRUE);
		editor.commit();
	}

	/**
	 * The setting persists across restarts, so the receiver stays off until
	 * enablePhoneStateReceiver runs; DONT_KILL_APP keeps the running process alive while the state
	 * changes.
	 */
	public static void disablePhoneStateReceiver(Context context) {
		ComponentName receiver = new ComponentName(context, PhoneStateReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	public static void enablePhoneStateReceiver(Context context) {
		ComponentName receiver = new ComponentName(context, PhoneStateReceiver.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}


	public static void resetSmsRequestSent(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(TEMP_MSISDN);
		editor.remove(SMS_REQUESTED);
		editor.remove(SMS_CODE);
		editor.commit();
	}

	/**
	 * Expected values are CONTACT_SYNCED_TRUE or CONTACT_SYNCED_FALSE; getContactSyncedCflag reads
	 * it back as an empty string before the first call.
	 */
	public static void setContactSyncFlag(Context context, String ContactSyncFlag) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(CONTACT_SYNCED, ContactSyncFlag);
		editor.commit();
	}
	public static void setSilent(Context context,boolean silent) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_SLIENT, silent);
		editor.commit();
	}

	/**
	 * Writes any boolean key, not just slang keys; getSlang reads it back with false as default.
	 */
	public static void setSraredPrefPropertyState(Context context, boolean state,String slang) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(slang, state);
		editor.commit();
	}

	public static boolean getSlang(Context context, String slang) {
		SharedPreferences prefs = getAppPreferences(context);

		return prefs.getBoolean(slang, false);
	}


	/**
	 * Tells a key that was never written apart from one stored as false, which getSlang cannot do.
	 */
	public static boolean SharedPrefExist(Context context, String sp) {
		SharedPreferences prefs = getAppPreferences(context);


		return prefs.contains(sp); 
	}


	public static boolean isSilent(Context context) {
		SharedPreferences prefs = getAppPreferences(context);

		return prefs.getBoolean(PROPERTY_SLIENT, false); 
	}


	/**
	 * Returns the text between the last folder separator and the last extension separator:
	 * "/a/b/song.mp3" with "." and "/" gives sep 4 and dot 9, so "song". The extension separator
	 * must come after the last folder separator, or substring throws.
	 */
	public static String getFilename(String filePath,String extSeparator, String folderSeparator) {

		int dot = filePath.lastIndexOf(extSeparator);
		int sep = filePath.lastIndexOf(folderSeparator);

		return filePath.substring(sep + 1, dot);
	}




	/**
	 * Returns everything after the last folder separator: "/a/b/song.mp3" gives "song.mp3"; with
	 * no folder separator sep is -1 and the whole string comes back.
	 */
	public static String getFilenameWithExt(String filePath, String separator,String folderSeparator) {

		int dot = filePath.lastIndexOf(separator);
		int sep = filePath.lastIndexOf(folderSeparator);
		return filePath.substring(sep + 1, filePath.length());
	}



	/**
	 * True once initClientSharedPref has stored a non-empty number under the msisdn key; a missing
	 * key reads as the empty default, giving false.
	 */
	public static boolean AppConfirmed(Context context) {
		return !"".equals(getMsisdn(context));
	}


	/**
	 * Avoids repeating the maker when the model already starts with it: maker "acme" and model
	 * "acme X1" give "Acme X1"; maker "acme" and model "X1" give "Acme X1" too.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest unchanged; null or empty input
	 * gives an empty string.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Every preference helper here goes through this, so all of them share the one "APP" file,
	 * private to the app.
	 */
	public static SharedPreferences getAppPreferences(Context context) {
		return context.getSharedPreferences(Commons.PREFS_APP_FILE, Context.MODE_PRIVATE);	
	}

	/**
	 * Reads the "msisdn" key written by initClientSharedPref, which is a different key from the
	 * one getMsisdnWithoutCountryCode reads.
	 */
	public static String getMsisdn(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		return prefs.getString(PROPERTY_MSISDN, "");
	}

	public static String getTempMsisdn(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		return prefs.getString(TEMP_MSISDN, "");
	}

	public static String getToken(Context context) {
		SharedPreferences prefs = getAppPreferences(context);
		return prefs.getString(TOKEN, "");
	}


	/**
	 * Sends the start action only when no progress is marked as started, so repeated calls do not
	 * restart the service.
	 */
	public static void startInstallationProgress( Context ctx ) 
	{
		if( !isProgressStarted )
		{
			Intent startIntent = new Intent( ctx, InstallationProgress.class);
			startIntent.setAction(InstallationProgress.INSTALL_PROGRESS_START);
			ctx.startService(startIntent);
			isProgressStarted = true;
		}
	}

	public static void stopInstallationProgress( Context ctx ) 
	{
		if( isProgressStarted )
		{
			// The flag is cleared before the stop intent is sent, so a start call made right after
			// can send a new start action.
			isProgressStarted = false;
			Intent stopIntent = new Intent( ctx, InstallationProgress.class);
			stopIntent.setAction(InstallationProgress.INSTALL_PROGRESS_STOP);
			ctx.startService(stopIntent);
		}
	}

	public static void saveSmsCode(Context context, String code) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Commons.SMS_CODE, code);
		editor.commit();
	}

	public static void saveToken(Context context, String token) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TOKEN, token);
		editor.commit();
	}

	/**
	 * Stores under "country_code" and "msisdn_without_country_code", read back by getCountryCode
	 * and getMsisdnWithoutCountryCode.
	 */
	public static void saveCountryCodeAndMsisdn(Context context, String countrycode, String msisdn) {
		SharedPreferences prefs = getAppPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(COUNTRY_CODE, countrycode);
		editor.putString(MSISDN, msisdn);
		editor.commit();
	}

	/**
	 * A null context returns an empty string instead of touching preferences.
	 */
	public static String getCountryCode(Context context) {
		if (context == null) {
			return "";
		} else {
			return getAppPreferences(context).getString(COUNTRY_CODE, "");
		}

	}

	public static String getMsisdnWithoutCountryCode(Context context) {
		if (context == null) {
			return "";
		} else {
			return getAppPreferences(context).getString(MSISDN, "");
		}


	}

	public static String getContactSyncedCflag(Context context) {
		return getAppPreferences(context).getString(CONTACT_SYNCED, "");
	}



	/**
	 * False when there is no active network (getActiveNetworkInfo returns null) or when it exists
	 * but is not connected.
	 */
	public static boolean isOnline(Context c) {
		ConnectivityManager connMgr = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static void ToastIt(Context context, String text) {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public static void toastItLong(Context context, String text) {
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	/**
	 * Logs only when GlobalVariables.isDebuggable is set; this overload uses TAG, the other takes
	 * its own tag.
	 */
	public static void logIt(String message) {
		if (GlobalVariables.isDebuggable)
			Log.i(TAG, message);
	}


	public static void logIt(String tag, String message) {
		if (GlobalVariables.isDebuggable)
			Log.i(tag, message);
	}

	public static ArrayList extractLinks(String statusText,boolean modified) {
		ArrayList links = new ArrayList();
		String regex = "\\(?\\b(http://|www[.]|https://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(statusText);
		while (m.find()) {
			String urlStr = m.group();
			if (urlStr.startsWith("(") && urlStr.endsWith(")"))
			{
				urlStr = urlStr.substring(1, urlStr.length() - 1);
			}


			if(modified && !urlStr.toLowerCase().matches("^\\w+://.*")){
				urlStr = "http://" + urlStr;

			}
			
			links.add(urlStr);
		}
		return links;
	}
	
	public static String addHttp(String url) { 
		if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) { 
			 
		    url = "http://" + url; 
		} 
		return url;	
	}
	public static String extractYTId(String ytUrl) {
		String vId = null;
		Pattern pattern = Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*");
		Matcher matcher = pattern.matcher(ytUrl);
		if (matcher.matches()){
			vId = matcher.group(1);
		}
		return vId;
	}

	public static void setLowResImage(ImageView image, String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at 1/64 of the width and height, so a 4096x3072 file becomes 64x48, enough for a
		// quick placeholder without loading the full bitmap.
		options.inSampleSize=64;
		image.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));

	}
	public static void loadImage(ImageLoader imageLoader, String imagePath, final ImageView imgView) {  
		imageLoader.displayImage(imagePath,imgView);
	}
	
	public static void loadImage(ImageLoader imageLoader, String imagePath, final BubbleImageView imgView) {  
		imageLoader.displayImage(imagePath,imgView);
	}
	public static void loadVideoImage(ImageLoader imageLoader, String imagePath, final ImageView imgView) {  
		imageLoader.displayImage(imagePath,imgView);
	}
	/**
	 * Fetches the bitmap without binding it to the view, then shows the view and sets the bitmap
	 * only on success, so the view keeps its visibility and image if loading fails.
	 */
	public static void loadImageWithListener(ImageLoader imageLoader, String imagePath, final ImageView imgView) {  
		imageLoader.loadImage(imagePath,new SimpleImageLoadingListener() {  
			@Override  
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				imgView.setVisibility(View.VISIBLE);
				imgView.setImageBitmap(loadedImage);

			}  

		});
	}

	/**
	 * Fetches the thumbnail for youtubeId from the YouTube image host; only after it loads are the
	 * image and play button shown and the button wired to open the watch page.
	 */
	public static void loadYoutTubeImage(ImageLoader imageLoader, String imagePath, final ImageView imgView,final ImageView btn,final String youtubeId,final Context context) {  
		imageLoader.loadImage("http://img.youtube.com/vi/"+youtubeId+"/1.jpg",new SimpleImageLoadingListener() {  
			@Override  
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				imgView.setImageBitmap(loadedImage);
				imgView.setVisibility(View.VISIBLE);
				btn.setVisibility(View.VISIBLE); 
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							// ACTION_VIEW lets any installed handler, such as the YouTube app or a
							// browser, open the page; if none exists the toast is shown.
							context.startActivity(new Intent(Intent.ACTION_VIEW, 
									Uri.parse("http://www.youtube.com/watch?v=" + youtubeId))); 
						} catch (ActivityNotFoundException ex) {
							Commons.ToastIt(context, "Please install Youtube app to watch this video");


						}	
					}

				});
					
			}  


		});
	}

	/**
	 * Formats milliseconds as HH:MM:SS using whole-hour, whole-minute and whole-second remainders:
	 * 3725000 gives 1 h, 125000 left gives 2 min, 5000 left gives 5 s, so "01:02:05". Hours above
	 * 99 print with more digits.
	 */
	public static String getTimeString(long millis) {     
		StringBuffer buf = new StringBuffer();

		int hours = (int) (millis / (1000 * 60 * 60));
		int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
		int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

		buf
		.append(String.format("%02d", hours))
		.append(":")
		.append(String.format("%02d", minutes))
		.append(":")
		.append(String.format("%02d", seconds));

		return buf.toString();
	}

	/**
	 * Moves a file by copying it through file channels and then deleting the source. finished
	 * starts true and only an exception sets it false, so the return value is true when the
	 * storage root is not writable or the source is missing.
	 */
	public static boolean moveFile(String inputPath, String outputPath) {
		boolean finished = true;
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				File from = new File(inputPath);
				File to = new File(outputPath);
				if (from.exists()) {
					FileChannel src = new FileInputStream(from).getChannel();
					FileChannel dst = new FileOutputStream(to).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
				from.delete();
			}
		} catch (Exception e) {
			logIt("copyFile", "error " + e);
			finished = false;
		}

		return finished;
	}

	/**
	 * Unlike the other helpers this is an instance method, so it needs a Commons object; it
	 * returns File.delete's result.
	 */
	public boolean deleteFile(String file) {
		File f = new File(file);
		return f.delete();

	}
	/**
	 * Asks the media scanner to index the file so it appears in gallery apps; the path must name
	 * an existing file for the scan to add it.
	 */
	public static void galleryAddPic(Context context,String mCurrentPhotoPath) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}
}
