/*
 * Startup screen: after each resume it measures the screen, clears the first-launch flag and opens
 * the camera activity for a result. When that result comes back under request code 333, it
 * finishes itself.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class CamuStartupActivity extends Activity {

    @SuppressWarnings("unused")
    private static final String TAG = "CamuStartupActivity";

	//--------------------------------------------------------------
	// Main lifecycle
	//--------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No layout is set here; all the work waits for the post from onResume.
		super.onCreate(savedInstanceState);
	}
	
	private void init() {
        CamuImageUtils.getRealScreenSize(this);

		final Intent nextScreen = new Intent(getApplicationContext(), CamuCameraActivity.class);
		CamuSettings.setIsFirstLaunch(false);
		
		nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 333 must match the check in onActivityResult, which is what ends this
		// activity.
		startActivityForResult(nextScreen, 333);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == 333 )
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Handler h = new Handler();
		// init runs after onResume returns, and runs again on every resume unless the camera
		// screen's result has finished this activity.
		h.post( new Runnable() {
			@Override
			public void run() {
				if (!isFinishing())
					init();
			}});
	}
}
