/*
 * Keeps app settings in static fields mirrored to the default SharedPreferences of the app
 * context. loadAllSettings fills every field from storage, using defaults for missing keys, and
 * must run before the getters return stored values; until then they return Java defaults. Each
 * setter updates its field and writes it straight through store. The one exception is the latest
 * orientation, which lives only in memory and is reset to -1 on every load.
 */
package com.rensazo.camu;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CamuSettings
{
	private static boolean mUseFrontCamera;
	private static boolean mUseFlash;
	private static int mLatestOrientation;
	/**
	 * Null is a valid value here. Setting it to null removes the key, so the next load again
	 * yields null.
	 */
	private static String mLatestMedia;
	private static boolean mFirstLaunch;
	private static int mTagStyle;
	private static boolean mSoundEffectsEnabled;
	private static boolean mVideoQuality;
	private static int mPhotoQuality;
	private static int mShootingMode;


	private static final String KEY_useFrontCamera     = "useFrontCamera";
	private static final String KEY_useFlash           = "useFlash";
	private static final String KEY_latestMedia        = "latestMedia";
	private static final String KEY_firstLaunch        = "firstLaunch";
	private static final String KEY_tagStyle           = "tagStyle";
	private static final String KEY_soundEffectsEnabled = "soundEffectsEnabled";
	private static final String KEY_photoQuality       = "photoQuality";
	private static final String KEY_videoQuality       = "videoQuality";
	private static final String KEY_shootingMode       = "shootingMode";

	/**
	 * These are the values meant for mTagStyle, but setTagStyle stores any int without checking it
	 * against them.
	 */
	public static final int TAG_NONE      = 0;
	public static final int TAG_CAMU      = 1;
	public static final int TAG_TIME      = 2;
	public static final int TAG_DATE      = 3;
	public static final int TAG_TIME_DATE = 4;

	/**
	 * These are the three levels the settings screen cycles through. getPhotoQuality still returns
	 * a stored value that matches none of them unchanged.
	 */
	public static final int PHOTO_QUALITY_LOW      = 55;
	public static final int PHOTO_QUALITY_STANDARD = 85;
	public static final int PHOTO_QUALITY_HIGH     = 98;


	public static boolean getUseFrontCamera()
	{
		return mUseFrontCamera;
	}
	public static void setUseFrontCamera(boolean set)
	{
		mUseFrontCamera = set;
		store(KEY_useFrontCamera, mUseFrontCamera);
	}

	public static boolean getUseFlash()
	{
		return mUseFlash;
	}
	public static void setUseFlash(boolean set)
	{
		mUseFlash = set;
		store(KEY_useFlash, mUseFlash);
	}

	public static int getTagStyle()
	{
		return mTagStyle;
	}
	public static void setTagStyle(int style)
	{
		mTagStyle = style;
		store(KEY_tagStyle, mTagStyle);
	}

	public static boolean getIsFirstLaunch()
	{
		return mFirstLaunch;
	}
	public static void setIsFirstLaunch(boolean set)
	{
		mFirstLaunch = set;
		store(KEY_firstLaunch, mFirstLaunch);
	}

	public static int getLatestOrientation()
	{
		return mLatestOrientation;
	}

	public static void setLatestOrientation(int orientation)
	{
		mLatestOrientation = orientation;
	}

	public static String getLatestMedia()
	{
		return mLatestMedia;
	}

	public static void setLatestMedia(String media)
	{
		mLatestMedia = media;
		store(KEY_latestMedia, mLatestMedia);
	}

	public static void setSoundEffectsEnabled(boolean set)
	{
		mSoundEffectsEnabled = set;
		store(KEY_soundEffectsEnabled, mSoundEffectsEnabled);
	}

	public static boolean getSoundEffectsEnabled()
	{
		return mSoundEffectsEnabled;
	}

	public static boolean getIsHDVideoQuality()
	{
		return mVideoQuality;
	}

	public static void setHDVideoQuality(boolean value)
	{
		mVideoQuality = value;
		store(KEY_videoQuality, mVideoQuality);
	}

	public static int getPhotoQuality()
	{
		return mPhotoQuality;
	}

	public static void setPhotoQuality(int value)
	{
		mPhotoQuality = value;
		store(KEY_photoQuality, mPhotoQuality);
	}

	public static int getShootingMode()
	{
		return mShootingMode;
	}

	public static void setShootingMode(int value)
	{
		mShootingMode = value;
		store(KEY_shootingMode, mShootingMode);
	}

	/**
	 * Returns false and leaves all fields unchanged when no preferences object is obtained.
	 */
	public static boolean loadAllSettings()
	{
		boolean result = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CamuApp.getAppContext());
		if (prefs != null)
		{
			mUseFrontCamera     = prefs.getBoolean(KEY_useFrontCamera, false);		// if not set: false
			mUseFlash           = prefs.getBoolean(KEY_useFlash, false);			// if not set: false
			// Orientation is not persisted, so it restarts at -1 on each load.
			mLatestOrientation  = -1;
			mLatestMedia        = prefs.getString(KEY_latestMedia, null);			// if not set: null
			mFirstLaunch        = prefs.getBoolean(KEY_firstLaunch, true);			// if not set: true
			mTagStyle           = prefs.getInt(KEY_tagStyle, TAG_NONE);			// if not set: none
			mSoundEffectsEnabled = prefs.getBoolean(KEY_soundEffectsEnabled, true);	// if not set: true
			mVideoQuality       = prefs.getBoolean(KEY_videoQuality, true);			// if not set: true
			mPhotoQuality       = prefs.getInt(KEY_photoQuality,  PHOTO_QUALITY_STANDARD);			// if not set: standard
			mShootingMode       = prefs.getInt(KEY_shootingMode,  CamuCameraModeView.MODE_PHOTO);	// if not set: photo

			result = true;
		}

		return result;
	}

	/**
	 * Primitive arguments arrive boxed, so a boolean becomes a Boolean and an int an Integer.
	 * Returns false without writing when preferences are unavailable or the key is null.
	 */
	public static boolean store(String key, Object value)
	{
		boolean result = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CamuApp.getAppContext());

		if (prefs != null && key != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			// A null value removes the key instead of storing anything.
			if (value == null)
			{
				editor.remove(key);
			}
			else
			{
				// Any value that is not a String, Boolean or Long is cast to Integer, so other
				// types such as Float fail with ClassCastException.
				if (value instanceof String) editor.putString(key, (String)value);
				else if (value instanceof Boolean) editor.putBoolean(key, (Boolean)value);
				else if (value instanceof Long) editor.putLong(key, (Long)value);
				else editor.putInt(key, (Integer)value);
			}

			// commit writes synchronously on the calling thread, so every setter blocks until its
			// value is saved.
			editor.commit();
		}
		else
		{
			result = false;
		}

		return result;
	}
}
