/*
 * Application start-up: it records the memory class, keeps the application context and asset
 * manager in static fields for the rest of the app, loads settings, and initialises CamuLib with
 * the assets and the files directory. It then picks the app store and binds the purchase manager.
 * The context is stored first because the files directory lookup and later code read it through
 * getAppContext, and mAppStore is set before PurchaseManager.getInstance() is called.
 */
package com.rensazo.camu;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.util.List;

public class CamuApp extends Application
{
	public static boolean		CAMU_DEVEL_EMULATOR = false;
	/**
	 * Heap limit in megabytes from the memory class; 32 holds only until onCreate replaces it.
	 */
	public static long			mMemoryBudget = 32;
	public static int			mMaxTextureSize = 1*1024*2;
	
	public final static int GOOGLE_PLAY_STORE = 0;
	public final static int AMAZON_STORE = 1;
	public final static int NO_STORE = 2;
	public static int mAppStore = GOOGLE_PLAY_STORE;
	
	private final static String GooglePlayStorePackageNameOld = "com.google.market";
	private final static String GooglePlayStorePackageNameNew = "com.android.vending";
	
	private static Context mContext = null;
	private static AssetManager mAssetMgr = null;

	public final static float mSmallScreenSizeLimit = 4.2f;	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mMemoryBudget = am.getMemoryClass();
		
		mContext = getApplicationContext();
		mAssetMgr = mContext.getAssets();
		
		CAMU_DEVEL_EMULATOR = isEmulator();
		
		CamuSettings.loadAllSettings();
		
		// Stays null if the files directory lookup throws, and is then passed to CamuLib as is.
		String dir = null;
		
		try
		{
		    final ContextWrapper ctxw = new ContextWrapper(getAppContext());
		    final File fdir = ctxw.getFilesDir();
		    dir = fdir.getAbsolutePath();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		CamuLib.globalInit(getAssetMgr(), dir);
		
		updateAppStore();		
		PurchaseManager.getInstance().bind();
	}


	private static boolean isEmulator()
	{
		// True only when both the brand and the device names start with generic.
		return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic");
	}

	
	public synchronized static Context getAppContext() 
	{
		return mContext;
	}
	
	
	public synchronized static AssetManager getAssetMgr() 
	{
		return mAssetMgr;
	}	
	
	
	/**
	 * The installer check comes first, so an app installed from the Amazon store counts as Amazon
	 * even when the Play store app is also present.
	 */
	private void updateAppStore()
	{
		if (checkAmazonStore())
			mAppStore = AMAZON_STORE;
		else if (checkGooglePlayStore())
			mAppStore = GOOGLE_PLAY_STORE;
		else
			mAppStore = NO_STORE;
	}
	
	private boolean checkGooglePlayStore()
	{
		try
		{
			PackageManager pm = getApplicationContext().getPackageManager();
			// Scans every installed package for either Play store package name; any exception
			// counts as not found.
			List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			for (PackageInfo packageInfo : packages) 
			{
				if (packageInfo.packageName.equals(GooglePlayStorePackageNameOld) || packageInfo.packageName.equals(GooglePlayStorePackageNameNew))
					return true;
			}
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
		
	private boolean checkAmazonStore()
	{
		try
		{
			PackageManager pm = getApplicationContext().getPackageManager();
			String installerPkgName = pm.getInstallerPackageName(getApplicationContext().getPackageName());
			// A null installer name throws on startsWith and is caught, giving false.
			if (installerPkgName.startsWith("com.amazon"))
				return true;
		}
		catch (Exception e)
		{
		}
			
		return false;
	}
}
