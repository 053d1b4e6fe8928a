/*
 * Shows the settings screen, which displays three CamuSettings values as colored on/off or quality
 * labels and offers buttons for help, store rating, feedback mail and a shop screen. Each toggle
 * handler first writes the new value through CamuSettings, which persists it, and then redraws its
 * label by reading the value back. As a result the label always matches the stored state. The
 * labels are first drawn in onCreate after the content view is set, because they look up views in
 * that layout.
 */
package com.rensazo.camu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class CamuSettingsActivity extends ActionBarActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsview);

		// Add custom ActionBar
		CamuUIHelpers.setupCustomCamuActionBar(this);

		// Centered title
		CamuUIHelpers.setupCenteredActionbarTitle(this);

		// Apply title
		CamuUIHelpers.setActionbarTitle(this, R.string.set_title);

		// CamuSettings must already be loaded; otherwise the labels show the Java defaults, false
		// for the toggles and 0 for photo quality, which displays as standard.
		updateSoundEffectsBtn();
		updateVideoQualityBtn();
		updatePhotoQualityBtn();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.settingsactivity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// The action bar home button closes this screen and reports the item as handled; other
			// items go to the base class.
			case android.R.id.home:
				finish();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}


	private void updateSoundEffectsBtn()
	{
		TextView txt = (TextView)findViewById(R.id.set_soundEffectsToggleText);
		txt.setText(CamuSettings.getSoundEffectsEnabled() ? getResources().getString(R.string.set_on) : getResources().getString(R.string.set_off));
		txt.setTextColor(CamuSettings.getSoundEffectsEnabled() ? getResources().getColor(R.color.set_green) : getResources().getColor(R.color.set_red));
	}


	private void updateVideoQualityBtn()
	{
		TextView txt = (TextView)findViewById(R.id.set_videoQualityToggleText);
		txt.setText(CamuSettings.getIsHDVideoQuality() ? getResources().getString(R.string.set_on) : getResources().getString(R.string.set_off));
		txt.setTextColor(CamuSettings.getIsHDVideoQuality() ? getResources().getColor(R.color.set_green) : getResources().getColor(R.color.set_red));
	}


	private void updatePhotoQualityBtn()
	{
		TextView txt = (TextView)findViewById(R.id.set_photoQualityToggleText);

		// default shares the standard case, so any value other than the three levels, including 0
		// from unloaded settings, shows as standard in yellow.
		switch (CamuSettings.getPhotoQuality())
		{
			default:
			case CamuSettings.PHOTO_QUALITY_STANDARD:
				txt.setText(getResources().getString(R.string.set_quality_standard));
				txt.setTextColor(getResources().getColor(R.color.set_yellow));
				break;

			case CamuSettings.PHOTO_QUALITY_LOW:
				txt.setText(getResources().getString(R.string.set_quality_low));
				txt.setTextColor(getResources().getColor(R.color.set_red));
				break;

			case CamuSettings.PHOTO_QUALITY_HIGH:
				txt.setText(getResources().getString(R.string.set_quality_high));
				txt.setTextColor(getResources().getColor(R.color.set_green));
				break;
		}
	}

	public void helpBtnClicked(View v)
	{
		Intent nextScreen = new Intent(CamuSettingsActivity.this, CamuWebViewActivity.class);
		// The web view screen reads the page to load and its title from these extras.
		nextScreen.putExtra("page", "http://app.example/faq");
		nextScreen.putExtra("title", getResources().getString(R.string.set_help));
		startActivity(nextScreen);
	}

	public void rateBtnClicked(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (CamuApp.mAppStore == CamuApp.AMAZON_STORE) intent.setData(Uri.parse("amzn://apps/android?p=" + getPackageName()));
		else                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		startActivity(intent);
	}

	public void feedbackBtnClicked(View v)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This MIME type limits the chooser to apps that handle mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@app.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Support");

		PackageInfo pInfo;
		PackageManager manager = getPackageManager();
		try
		{
			pInfo = manager.getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package info cannot be found, an empty PackageInfo lets the body still be
			// built. The build then reads 0 and the version is printed as null.
			pInfo = new PackageInfo();
		}

		// Leaves blank lines after the support text for the user's message, then appends app and
		// device details below the separator.
		String bodyTxt = String.format("%s\n\n\n\n\n\n__\nApp name: %s\nApp build: %s\nApp version: %s\nHardware: %s %s\nSystem version: %s\nCountry: %s\nLanguage: %s\n",
				getResources().getString(R.string.set_support_text),
				getPackageName(),
				pInfo.versionCode,
				pInfo.versionName,
				Build.MANUFACTURER,
				Build.MODEL,
				Build.VERSION.RELEASE,
				Locale.getDefault().getCountry(),
				Locale.getDefault().getLanguage() );

		intent.putExtra(Intent.EXTRA_TEXT, bodyTxt);

		startActivity(intent);
	}

	public void getRepixBtnClicked(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Uses the same store choice as rateBtnClicked, but for a fixed package id instead of this
		// app's.
		if (CamuApp.mAppStore == CamuApp.AMAZON_STORE) intent.setData(Uri.parse("amzn://apps/android?p=it.repix.android"));
		else                        intent.setData(Uri.parse("market://details?id=it.repix.android"));
		startActivity(intent);
	}

	public void storeBtnClicked(View v)
	{
		Intent nextScreen = new Intent(CamuSettingsActivity.this, CamuShopActivity.class);
		// With SINGLE_TOP, a shop activity already at the top of the stack is reused instead of a
		// second one being stacked.
		nextScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(nextScreen);
	}

	public void soundEffectsBtnClicked(View v)
	{
		CamuSettings.setSoundEffectsEnabled(!CamuSettings.getSoundEffectsEnabled());
		updateSoundEffectsBtn();
	}

	public void videoQualityBtnClicked(View v)
	{
		CamuSettings.setHDVideoQuality(!CamuSettings.getIsHDVideoQuality());
		updateVideoQualityBtn();
	}

	public void photoQualityBtnClicked(View v)
	{
		// Each press moves standard to high, high to low and low back to standard. An unknown
		// value counts as standard and becomes high.
		switch (CamuSettings.getPhotoQuality())
		{
			default:
			case CamuSettings.PHOTO_QUALITY_STANDARD:
				CamuSettings.setPhotoQuality(CamuSettings.PHOTO_QUALITY_HIGH);
				break;

			case CamuSettings.PHOTO_QUALITY_LOW:
				CamuSettings.setPhotoQuality(CamuSettings.PHOTO_QUALITY_STANDARD);
				break;

			case CamuSettings.PHOTO_QUALITY_HIGH:
				CamuSettings.setPhotoQuality(CamuSettings.PHOTO_QUALITY_LOW);
				break;
		}

		updatePhotoQualityBtn();
	}
}
