package com.rensazo.camu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Tool strip of the edit screen: crop, text, tag and super focus. The buttons call
 * CamuCameraActivity's handlers through android:onClick (layout camera_toolbar_edit_tools); this
 * view keeps their enabled, selected and visible states.
 */
public class CamuCameraEditToolbarView extends LinearLayout {

	private Button mZoomBtn;
	private Button mTextBtn;
	private Button mTagBtn;
	private Button mFocusBtn;

	private boolean mButtonsEnabled = true;
	private boolean mZoomEnabled = true;
	private boolean mSuperFocusEnabled = true;

	public CamuCameraEditToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	private void initComponent(Context context) {
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.camera_toolbar_edit_tools, this, true);

		mZoomBtn = (Button) findViewById(R.id.ctb_zoomBtn);
		mTextBtn = (Button) findViewById(R.id.ctb_textBtn);
		mTagBtn = (Button) findViewById(R.id.ctb_tagBtn);
		mFocusBtn = (Button) findViewById(R.id.ctb_focusBtn);
	}

	/**
	 * Crop and super focus are enabled only while both the strip and their own switch allow it.
	 */
	private void updateEnabled() {
		mZoomBtn.setEnabled(mButtonsEnabled && mZoomEnabled);
		mTextBtn.setEnabled(mButtonsEnabled);
		mTagBtn.setEnabled(mButtonsEnabled);
		mFocusBtn.setEnabled(mButtonsEnabled && mSuperFocusEnabled);
	}

	public void setButtonsEnabled(boolean set) {
		mButtonsEnabled = set;
		updateEnabled();
	}

	/**
	 * In video review the photo tools do not apply, so they are hidden.
	 */
	public void setVideoMode(boolean set) {
		int visibility = set ? View.GONE : View.VISIBLE;
		mZoomBtn.setVisibility(visibility);
		mTextBtn.setVisibility(visibility);
		mTagBtn.setVisibility(visibility);
		mFocusBtn.setVisibility(visibility);
	}

	/**
	 * Turns each button counter-clockwise by angle degrees.
	 */
	public void rotateButtonsTo(float angle) {
		mZoomBtn.setRotation(-angle);
		mTextBtn.setRotation(-angle);
		mTagBtn.setRotation(-angle);
		mFocusBtn.setRotation(-angle);
	}

	public void enableSuperFocus(boolean enable) {
		mSuperFocusEnabled = enable;
		updateEnabled();
	}

	public void enableZoom(boolean enable) {
		mZoomEnabled = enable;
		updateEnabled();
	}

	public void setSuperFocusSelected(boolean set) {
		mFocusBtn.setSelected(set);
	}

	public boolean isTextToolSelected() {
		return mTextBtn.isSelected();
	}

	public void setTextToolSelected(boolean set) {
		mTextBtn.setSelected(set);
	}

	public void resetToDefaults() {
		mZoomBtn.setSelected(false);
		mTextBtn.setSelected(false);
		mTagBtn.setSelected(false);
		mFocusBtn.setSelected(false);
	}
}
