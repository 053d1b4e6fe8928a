/*
 * A toolbar host that switches among the preview edit toolbar, the zoom toolbar and the tag
 * toolbar. Preview shows the normal save/share row; zoom and tag show a yes/no row whose clicks go
 * to the listener with the current toolbar index. Most other methods delegate to the edit or zoom
 * toolbar. Construction ends with resetToDefaults, which selects preview.
 */
package com.rensazo.camu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class CamuCameraToolbarController extends LinearLayout {
	
	/**
	 * Indices accepted by showToolbar and reported as the toolbar argument of btnPressed.
	 */
	public static final int TB_PREVIEW = 0;
	public static final int TB_ZOOM = 1;
	public static final int TB_TAG = 2;
	
	/**
	 * Values for the button argument of btnPressed.
	 */
	public static final int BTN_NO = 0;
	public static final int BTN_YES = 1;
	
	public interface Listener {
		void btnPressed(int button, int toolbar);
	}
	
	private Listener mListener;
	
	private CamuCameraEditToolbarView mEditToolbar;
	private CamuCameraZoomToolbarView mZoomToolbar;
	private CamuCameraTagToolbarView mTagToolbar;

	private boolean mButtonsEnabled = true;

	private LinearLayout mYesNoBtns;

	private LinearLayout mNormalBtns;

	/**
	 * Holds whatever index was last passed to showToolbar, including unknown values, which still
	 * display preview.
	 */
	private int mActiveToolbar;

	private Button mSaveButton;

	private Button mShareButton;
	
	public CamuCameraToolbarController(Context context) {
		super(context);
		
		initComponent(context);
	}

	public CamuCameraToolbarController(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initComponent(context);
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	protected void initComponent(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.camera_toolbar_edit_preview, this, true);
		
		mEditToolbar = (CamuCameraEditToolbarView) findViewById(R.id.ca_tbe_root);
		mZoomToolbar = (CamuCameraZoomToolbarView) findViewById(R.id.ca_tbz_root);		
		mTagToolbar = (CamuCameraTagToolbarView) findViewById(R.id.ca_tbt_root);

		mSaveButton = (Button) findViewById(R.id.ca_tbp_doneButton);
		mShareButton = (Button) findViewById(R.id.ca_tbp_shareButton);
		
		mYesNoBtns = (LinearLayout) findViewById(R.id.ca_tbp_yes_no);
		mNormalBtns = (LinearLayout) findViewById(R.id.ca_tbp_normal);
		
		findViewById(R.id.ca_tbp_yes).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// Reports the toolbar that was last shown; the yes/no row is visible only for
					// zoom and tag.
					mListener.btnPressed(BTN_YES, mActiveToolbar);
				}
			}
		});
		findViewById(R.id.ca_tbp_no).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.btnPressed(BTN_NO, mActiveToolbar);
				}
			}
		});		
		
		resetToDefaults();
	}
	
	/**
	 * Hides all three toolbars first so that only one ends visible; an unknown index falls through
	 * default to the preview case.
	 */
	public void showToolbar(int toolbarIdx) {		
		mActiveToolbar = toolbarIdx;
		mEditToolbar.setVisibility(GONE);	
		mZoomToolbar.show(false);
		mTagToolbar.setVisibility(GONE);
		
		switch (toolbarIdx) {
		default:
		case TB_PREVIEW: mEditToolbar.setVisibility(VISIBLE); showYesNoBtns(false); break;
		case TB_TAG: mTagToolbar.setVisibility(VISIBLE); showYesNoBtns(true); break;		
		case TB_ZOOM: mZoomToolbar.show(true); showYesNoBtns(true); break;
		}
	}
	
	private void showYesNoBtns(boolean set) {
		if (set) {
			mYesNoBtns.setVisibility(VISIBLE);
			mNormalBtns.setVisibility(GONE);
		} else {
			mYesNoBtns.setVisibility(GONE);
			mNormalBtns.setVisibility(VISIBLE);			
		}		
	}
	
	/**
	 * A locked filter disables save and share but leaves them on screen.
	 */
	public void setFilterLocked(boolean set) {
		mSaveButton.setEnabled(!set);
		mShareButton.setEnabled(!set);
	}
	
	/**
	 * Reflects only the last setButtonsEnabled call; setFilterLocked does not change it.
	 */
	public boolean getIsEnabled() {
		return mButtonsEnabled;
	}
	
	public void setButtonsEnabled(boolean set) {
		mEditToolbar.setButtonsEnabled(set);
		mButtonsEnabled = set;
	}

	public void setVideoMode(boolean set) {
		mEditToolbar.setVideoMode(set);
	}

	public void rotateButtonsTo(float angle) {
		mEditToolbar.rotateButtonsTo(angle);
	}

	public void enableSuperFocus(boolean enable) {
		mEditToolbar.enableSuperFocus(enable);		
	}

	public void enableZoom(boolean enable) {
		mEditToolbar.enableZoom(enable);
	}

	public void setSuperFocusSelected(boolean set) {
		mEditToolbar.setSuperFocusSelected(set);
	}

	public boolean isTextToolSelected() {
		return mEditToolbar.isTextToolSelected();
	}

	public void setTextToolSelected(boolean set) {		
		mEditToolbar.setTextToolSelected(set);
	}

	public void enableInstaFitFillButtons(boolean set) {
		mZoomToolbar.enableInstaFitFillButtons(set);		
	}

	/**
	 * Also runs at the end of initComponent, so after construction the preview toolbar is active
	 * and both sub-toolbars are reset.
	 */
	public void resetToDefaults() {
		showToolbar(TB_PREVIEW);
		mEditToolbar.resetToDefaults();
		mZoomToolbar.resetToDefaults();
	}

	public void setEnableShare(boolean set) {
		// GONE takes the share button out of the layout, not just out of sight.
		mShareButton.setVisibility(set ? View.VISIBLE : View.GONE);
	}

	public void zoomToolCancel() {
		mZoomToolbar.cancel();
	}

	public void zoomToolOk() {
		mZoomToolbar.ok();		
	}	
	
}
