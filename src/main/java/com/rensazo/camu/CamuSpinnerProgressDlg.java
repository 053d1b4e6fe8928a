/*
 * Builds a dialog whose only content is an indeterminate ProgressBar at its wrapped size, with a
 * transparent window background so only the spinner shows.
 */
package com.rensazo.camu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Modal dialog showing only a centred spinner on a transparent background.
 */
public class CamuSpinnerProgressDlg extends Dialog {

	public CamuSpinnerProgressDlg(Context context) {
		super(context);
		// Must come before setContentView; once content is added, requesting a window feature
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(true);
		setContentView(progress, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Replaces the themed dialog frame, which would otherwise show as a box around the
		// spinner.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
