package com.rensazo.camu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Static UI helpers: sharing, dialogs, unit conversion, action bar titles and show/hide
 * animations.
 */
public class CamuUIHelpers {

	/**
	 * Request code of the share chooser started by shareMedias.
	 */
	public static final int SHARE_ACTIVITY_RESULT = 1001;

	private static final int ANIM_DURATION = 200;

	/**
	 * Offers the items' files to other apps: ACTION_SEND for one item, ACTION_SEND_MULTIPLE for
	 * more, through a chooser whose result comes back as SHARE_ACTIVITY_RESULT.
	 */
	public static void shareMedias(Activity a, ArrayList<CamuMediaStore.CamuMediaItem> items) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		boolean hasVideo = false;
		boolean hasImage = false;
		for (CamuMediaStore.CamuMediaItem item : items) {
			uris.add(Uri.fromFile(new File(item.mFilename)));
			if (item.isVideo()) {
				hasVideo = true;
			} else {
				hasImage = true;
			}
		}

		String type;
		if (hasVideo && hasImage) {
			type = "*/*";
		} else if (hasVideo) {
			type = CamuMediaStore.CAMU_VIDEO_MIME;
		} else {
			type = CamuMediaStore.CAMU_IMAGE_MIME;
		}

		Intent intent;
		if (uris.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType(type);

		a.startActivityForResult(Intent.createChooser(intent, null), SHARE_ACTIVITY_RESULT);
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Context c) {
		return new AlertDialog.Builder(c);
	}

	public static float dipToPixels(Context c, float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, c.getResources().getDisplayMetrics());
	}

	public static float pixelsToDip(Context c, float px) {
		return px / c.getResources().getDisplayMetrics().density;
	}

	public static void keepScreenOn(Activity a, boolean on) {
		if (on) {
			a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Screen diagonal in inches, from the real screen size (cached by CamuImageUtils) and the
	 * display's pixel density.
	 */
	public static float getScreenSizeInInches() {
		Context c = CamuApp.getAppContext();
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		Point size = CamuImageUtils.getRealScreenSize(c);
		final double x = size.x / dm.xdpi;
		final double y = size.y / dm.ydpi;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Shows the view at once (VISIBLE, laid out again) and fades it in.
	 */
	public static void expand(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			v.setAlpha(0f);
		}
		v.setVisibility(View.VISIBLE);
		v.requestLayout();
		// No listener: a collapse still running must not hide the view when it stops.
		v.animate().alpha(1f).setDuration(ANIM_DURATION).setListener(null);
	}

	/**
	 * Fades the view out and sets it GONE when the fade has run to its end.
	 */
	public static void collapse(final View v) {
		v.animate().alpha(0f).setDuration(ANIM_DURATION).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A fade stopped half way (by a new animation) leaves the view as it is.
				if (v.getAlpha() == 0f) {
					v.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Local medium date and short time of a timestamp in ms since the epoch.
	 */
	public static String formatTimeStamp(long ms) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(ms));
	}

	/**
	 * Sets the title TextView (ab_title1) of the current custom action bar view, if there is one.
	 */
	public static void setActionbarTitle(Activity a, String title) {
		TextView view = (TextView) a.findViewById(R.id.ab_title1);
		if (view != null) {
			view.setText(title);
		}
	}

	public static void setActionbarTitle(Activity a, int resId) {
		setActionbarTitle(a, a.getResources().getString(resId));
	}

	/**
	 * Action bar showing a custom view instead of the title, with home as up.
	 */
	public static void setupCustomCamuActionBar(ActionBarActivity a) {
		ActionBar ab = a.getSupportActionBar();
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Installs ab_mediaviewer, centred, as the action bar's custom view; setActionbarTitle writes
	 * its ab_title1.
	 */
	public static void setupCenteredActionbarTitle(ActionBarActivity a) {
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		a.getSupportActionBar().setCustomView(a.getLayoutInflater().inflate(R.layout.ab_mediaviewer, null), params);
	}

	/**
	 * A dialog with an OK button when c is an Activity, else a toast.
	 */
	public static void showError(Context c, String message) {
		if (c instanceof Activity) {
			getAlertDialogBuilder(c)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		} else {
			Toast.makeText(c, message, Toast.LENGTH_LONG).show();
		}
	}
}
