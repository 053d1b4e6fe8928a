/*
 * Robolectric tests drive the settings screen through CamuHost, reaching it from the camera by way
 * of the photos screen's menu, and check each control's label text and colour against the values
 * held in CamuSettings. Tests that change a setting go back to the camera afterwards, because that
 * is where the chosen values reach the engine, read back through ShadowCamuLib. The other tests
 * check what leaves the screen: the intents recorded in CamuHost.EXTERNAL for store links and
 * feedback, the page loaded into the help WebView, and the shop activity.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (issue 9): toggles, photo quality, help, store links, feedback, shop. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// Runs before every test, so openSettings and the other helpers below start from an
		// installed host.
		CamuHost.install();
	}

	/** Camera -> photos screen -> settings item of its menu. */
	private static Activity openSettings() {
		// The settings item is in the photos screen's menu, not the camera's, so the route has to
		// pass through the photos screen first.
		CamuHost.start();
		CamuHost.tap("ca_photosButton");
		CamuHost.menu("sl_action_settings");
		// The route is checked here before top() is handed back, so a wrong screen fails at this
		// line rather than on a later cast or lookup.
		assertTrue(CamuHost.top() instanceof CamuSettingsActivity);
		return CamuHost.top();
	}

	/**
	 * Each toggle shows its state through both the string and the text colour, so both are
	 * compared; for example sound on is set_on in set_green and off is set_off in set_red.
	 */
	private static void assertLabel(Activity a, int viewId, int textId, int colourId) {
		TextView t = (TextView) a.findViewById(viewId);
		assertEquals(a.getString(textId), t.getText().toString());
		assertEquals(a.getResources().getColor(colourId), t.getCurrentTextColor());
	}

	/** Back to the camera, which hands the settings to the engine when it opens. */
	private static void backToCamera() {
		// Two backs undo the route of openSettings: the first leaves settings for the photos
		// screen, the second leaves that for the camera.
		CamuHost.back();
		CamuHost.back();
		assertTrue(CamuHost.top() instanceof CamuCameraActivity);
	}

	@Test
	public void soundAndHdVideoToggleOffAndHdReachesTheEngine() {
		Activity a = openSettings();
		assertLabel(a, R.id.set_soundEffectsToggleText, R.string.set_on, R.color.set_green);
		assertLabel(a, R.id.set_videoQualityToggleText, R.string.set_on, R.color.set_green);

		// Each tap flips one toggle, and the labels and the static getters of CamuSettings must
		// agree at once, before the screen is left.
		CamuHost.tap("set_soundEffectsButton");
		CamuHost.tap("set_videoQualityButton");
		assertLabel(a, R.id.set_soundEffectsToggleText, R.string.set_off, R.color.set_red);
		assertLabel(a, R.id.set_videoQualityToggleText, R.string.set_off, R.color.set_red);
		assertFalse(CamuSettings.getSoundEffectsEnabled());
		assertFalse(CamuSettings.getIsHDVideoQuality());

		// The engine value is checked only after returning to the camera; with HD video turned off
		// its VIDEO_QUALITY parameter reads 0.
		backToCamera();
		assertEquals(0, ShadowCamuLib.getCameraParameter(CamuLib.CameraParameters.VIDEO_QUALITY));
	}

	@Test
	public void photoQualityCyclesStandardHighLowAndReachesTheEngine() {
		Activity a = openSettings();
		assertLabel(a, R.id.set_photoQualityToggleText, R.string.set_quality_standard, R.color.set_yellow);
		// Each tap moves the cycle standard (yellow), high (green), low (red), then back to
		// standard, so two taps from the default reach low.
		CamuHost.tap("set_photoQualityButton");
		assertLabel(a, R.id.set_photoQualityToggleText, R.string.set_quality_high, R.color.set_green);
		CamuHost.tap("set_photoQualityButton");
		assertLabel(a, R.id.set_photoQualityToggleText, R.string.set_quality_low, R.color.set_red);
		assertEquals(CamuSettings.PHOTO_QUALITY_LOW, CamuSettings.getPhotoQuality());

		backToCamera();
		assertEquals(CamuSettings.PHOTO_QUALITY_LOW,
				ShadowCamuLib.getCameraParameter(CamuLib.CameraParameters.PHOTO_QUALITY));

		// Settings is reopened from the camera, and one more tap from low shows the cycle wraps
		// round to standard.
		CamuHost.tap("ca_photosButton");
		CamuHost.menu("sl_action_settings");
		CamuHost.tap("set_photoQualityButton");
		assertLabel(CamuHost.top(), R.id.set_photoQualityToggleText, R.string.set_quality_standard, R.color.set_yellow);
	}

	/** As a new process: the fields start from Java defaults and the app loads the stored ones. */
	@Test
	public void choicesAreKeptAcrossARestart() {
		openSettings();
		CamuHost.tap("set_soundEffectsButton");
		CamuHost.tap("set_videoQualityButton");
		CamuHost.tap("set_photoQualityButton");

		// The overwritten values (sound on, HD on, photo quality 0) differ from the ones just
		// chosen, so the labels checked below can only reflect what loadAllSettings read back from
		// storage.
		ReflectionHelpers.setStaticField(CamuSettings.class, "mSoundEffectsEnabled", true);
		ReflectionHelpers.setStaticField(CamuSettings.class, "mVideoQuality", true);
		ReflectionHelpers.setStaticField(CamuSettings.class, "mPhotoQuality", 0);
		assertTrue(CamuSettings.loadAllSettings());

		// Built directly with Robolectric rather than through openSettings, so the new screen gets
		// its labels from the loaded settings alone; one tap from standard gave high, which it
		// must show.
		Activity a = Robolectric.buildActivity(CamuSettingsActivity.class).setup().get();
		assertLabel(a, R.id.set_soundEffectsToggleText, R.string.set_off, R.color.set_red);
		assertLabel(a, R.id.set_videoQualityToggleText, R.string.set_off, R.color.set_red);
		assertLabel(a, R.id.set_photoQualityToggleText, R.string.set_quality_high, R.color.set_green);
	}

	@Test
	public void helpShowsTheHelpPageUnderItsTitle() {
		openSettings();
		CamuHost.tap("set_helpButton");
		Activity a = CamuHost.top();
		assertTrue(a instanceof CamuWebViewActivity);
		assertEquals(a.getString(R.string.set_help), ((ActionBarActivity) a).getSupportActionBar().getTitle());
		// The help page is the WebView's last loaded URL, found through findWebView.
		assertEquals("http://app.example/faq", shadowOf(findWebView(a)).getLastLoadedUrl());
	}

	/**
	 * Takes the first child of the android.R.id.content frame, which relies on the WebView being
	 * the activity's first content view.
	 */
	private static WebView findWebView(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		return (WebView) content.getChildAt(0);
	}

	@Test
	public void rateAndGetRepixOpenTheStorePages() {
		openSettings();
		CamuHost.tap("set_rateButton");
		CamuHost.tap("set_getRepixButton");
		// Both taps go out as ACTION_VIEW intents with market: URIs, recorded in tap order;
		// settings stays on top because the store pages open outside the app.
		assertEquals(2, CamuHost.EXTERNAL.size());
		assertEquals(Intent.ACTION_VIEW, CamuHost.EXTERNAL.get(0).getAction());
		assertEquals("market://details?id=com.rensazo.camu", CamuHost.EXTERNAL.get(0).getDataString());
		assertEquals(Intent.ACTION_VIEW, CamuHost.EXTERNAL.get(1).getAction());
		assertEquals("market://details?id=it.repix.android", CamuHost.EXTERNAL.get(1).getDataString());
		assertTrue(CamuHost.top() instanceof CamuSettingsActivity);
	}

	/** An app installed by Amazon's store links to that store. */
	@Test
	public void amazonInstalledAppLinksToTheAmazonStore() {
		Application app = RuntimeEnvironment.getApplication();
		// updateAppStore is called reflectively after the installer name is set so that it sees
		// the new installer; the rate link then uses the amzn: scheme instead of market:.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		ReflectionHelpers.callInstanceMethod(app, "updateAppStore");
		openSettings();
		CamuHost.tap("set_rateButton");
		assertEquals("amzn://apps/android?p=com.rensazo.camu", CamuHost.EXTERNAL.get(0).getDataString());
	}

	@Test
	public void feedbackWritesAMailWithTheDeviceDetails() {
		Activity a = openSettings();
		CamuHost.tap("set_feedbackButton");
		// Feedback is one ACTION_SEND mail, first in EXTERNAL; its body opens with the support
		// text on its own line and then holds the package name, version, and the device's
		// manufacturer and model, each line ending in a newline.
		Intent mail = CamuHost.EXTERNAL.get(0);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"info@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.startsWith(a.getString(R.string.set_support_text) + "\n"));
		assertTrue(body.contains("App name: com.rensazo.camu\n"));
		assertTrue(body.contains("App version: 1.0\n"));
		assertTrue(body.contains("Hardware: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"));
	}

	@Test
	public void storeOpensTheShop() {
		openSettings();
		// Unlike the store links, this opens the in-app shop activity instead of an external
		// intent.
		CamuHost.tap("set_storeButton");
		assertTrue(CamuHost.top() instanceof CamuShopActivity);
	}
}
