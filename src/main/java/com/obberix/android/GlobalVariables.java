/*
 * Application subclass that runs once per process before any activity starts. It sets up the
 * Facebook SDK, crash reporting for release builds only, the image loader, and a shared SoundPool
 * whose sound ids it stores in static fields of Commons. It turns off the phone state receiver
 * once Commons reports the app as confirmed, and stores a default of true for the sound sticker
 * preference on first run. The instance also holds session values (cid, msisdn, an app-opened
 * flag, the last SMS number) that other components read and write through its accessors.
 */
package com.obberix.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.fabric.sdk.android.Fabric;

public class GlobalVariables extends Application {
	private int version = 0;
	private long cid;
	private long msisdn;
	private int postId;
	private volatile boolean appOpened = false;

	public volatile int lastSmsReceived;
	
	/**
	 * Static and false until onCreate has run; it mirrors the FLAG_DEBUGGABLE bit of the installed
	 * package.
	 */
	public static boolean isDebuggable;
	@Override
	public void onCreate() {
		super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		isDebuggable =  ( 0 !=  ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		if(!isDebuggable){
			// Crashes are reported only from non-debuggable builds.
			Fabric.with(this, new Crashlytics());
		}
		if (Commons.AppConfirmed(this))
			Commons.disablePhoneStateReceiver(this);
		
		configureDefaultImageLoader();
		Commons.logIt("Application OnCreate");
		// At most two sounds play at once. Each load returns an id at once but decodes in the
		// background, so playing an id before it has loaded gives no sound.
		Commons.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		Commons.BLOBIN = Commons.soundPool.load(this, R.raw.blobin, 1);
		Commons.BLOBOUT = Commons.soundPool.load(this, R.raw.blobout, 1);
		Commons.en_awesome = Commons.soundPool.load(this, R.raw.en_awesome, 1);
		Commons.en_cool = Commons.soundPool.load(this, R.raw.en_cool, 1);
		Commons.en_hello = Commons.soundPool.load(this, R.raw.en_hello, 1);
		Commons.en_lol = Commons.soundPool.load(this, R.raw.en_lol, 1);
		Commons.en_sorry = Commons.soundPool.load(this, R.raw.en_sorry, 1);
		Commons.en_thanks = Commons.soundPool.load(this, R.raw.en_thanks, 1);
		Commons.en_whatsup = Commons.soundPool.load(this, R.raw.en_whatsup, 1);
		Commons.en_yup = Commons.soundPool.load(this, R.raw.en_yup, 1);
		
		// Runs only when no value is stored yet: the preference is saved as on and the static flag
		// is set to match.
		if (!Commons.SharedPrefExist(this, Commons.PROPERTY_SOUND_STICKERS)){
			Commons.setSraredPrefPropertyState(this, true,Commons.PROPERTY_SOUND_STICKERS);
			Commons.LOCAL_SOUND_STICKER_ENABLED = true;
		}
		
	}

    public void configureDefaultImageLoader() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Memory class is the per-app heap limit in megabytes; for example 64 gives a quarter of
        // 16 MB, which becomes a 16777216-byte LRU cache below.
        int memoryClass = am.getMemoryClass();
        Commons.logIt("memoryClass in MB:" + Integer.toString(memoryClass));
        // use a quarter of the app's memory class for the in-memory image cache
        int estMemCacheInMB = memoryClass / 4;

        // Get display metrics
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Get screen with and height
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Create configuration
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .cacheInMemory(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        // The default options above decode to RGB_565, two bytes per pixel with no alpha, cache on
        // disk and in memory, and downsample by a whole-number factor; memoryCacheExtraOptions
        // caps cached image size at the screen's dimensions.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getBaseContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new LruMemoryCache(estMemCacheInMB * 1024 * 1024))
                .memoryCacheExtraOptions(width, height); // max width, max height for cache files.

        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }

    public void setLastSmsReceived(int lastSmsReceived) {
		this.lastSmsReceived = lastSmsReceived;
	}

	public long getCid() {
		return cid;
	}

	public void setCid(long cid) {
		this.cid = cid;
	}

	public boolean isAppOpened() {
		return appOpened;
	}
	public void setAppIsOpened(boolean appIsOpened) {
		this.appOpened = appIsOpened;
	}
	
	/**
	 * Synchronized, unlike the other accessors, so a read never sees a half-written 64-bit value
	 * from another thread.
	 */
	public synchronized long getMsisdn() {
		return msisdn;
	}

	public synchronized void setMsisdn(long msisdn) {
		this.msisdn = msisdn;
	}
	

}
