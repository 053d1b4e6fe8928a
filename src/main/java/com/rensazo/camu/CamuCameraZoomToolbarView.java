/*
 * Offers a horizontal list of three crop choices (original, square fit and square fill) and passes
 * the chosen one to CamuLib.setCropMode2. The list and its items are built only on the first
 * show(true), so enableInstaFitFillButtons and resetToDefaults do nothing before that. The last
 * chosen mode is kept in mLatestMode and re-applied on each show(true). cancel and ok finish the
 * crop through CamuLib.
 */
package com.rensazo.camu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.rensazo.camu.EditTbAdapter.EditTbItem;

import java.util.ArrayList;

public class CamuCameraZoomToolbarView extends LinearLayout {
	
	private HorizontalListView mListView;
	private EditTbAdapter.EditTbItem mOriginalButton;
	private EditTbAdapter.EditTbItem mFillButton;
	private EditTbAdapter.EditTbItem mFitButton;
	
	private EditTbAdapter mAdapter;
	/**
	 * Applied on the first show(true) even before any item is clicked.
	 */
	private int mLatestMode = CamuLib.CROPMODE_ORIGINAL;
	
	public CamuCameraZoomToolbarView(Context context) {
		super(context);
	}
	
	public CamuCameraZoomToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	private void initComponent(Context context) {
		LayoutInflater.from(context).inflate(R.layout.camera_toolbar_edit_zoom, this, true);

		mListView = (HorizontalListView) findViewById(R.id.ctz_listView);

		ArrayList<EditTbItem> buttons = new ArrayList<EditTbItem>();
		
		mOriginalButton = new EditTbItem(getResources().getDrawable(R.drawable.ic_instafit_43), getResources().getString(R.string.cam_edit_zoom_original));
		
		// Each item carries its crop mode in mUserData, so the click handler passes that value
		// straight to CamuLib.
		mOriginalButton.mUserData = CamuLib.CROPMODE_ORIGINAL;
		buttons.add(mOriginalButton);
		
		mFitButton = new EditTbItem(getResources().getDrawable(R.drawable.ic_instafit_fit), getResources().getString(R.string.cam_edit_zoom_fit));
		mFitButton.mUserData = CamuLib.CROPMODE_SQUARE_FIT;
		buttons.add(mFitButton);
		
		mFillButton = new EditTbItem(getResources().getDrawable(R.drawable.ic_instafit_fill), getResources().getString(R.string.cam_edit_zoom_fill));
		mFillButton.mUserData = CamuLib.CROPMODE_SQUARE_FILL;
		buttons.add(mFillButton);
		
		mAdapter = new EditTbAdapter(context, buttons);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								
				EditTbItem item = (EditTbItem) parent.getItemAtPosition(position);

		    	if (item == null)
		    		return;
		    	
		    	// Clicks on disabled or hidden items leave both the selection and the crop mode
		    	// unchanged.
		    	if (!item.mEnabled || !item.mVisible)
		    		return;

		    	// Clearing every item first keeps exactly one item selected.
		    	for (int i=0;i<mAdapter.getCount();i++)
		    		mAdapter.getItem(i).mSelected = false;
		    	item.mSelected = true;

		    	if (item == mOriginalButton) {
		    		CamuLib.setCropMode2(mOriginalButton.mUserData);
		    		mLatestMode = mOriginalButton.mUserData;
		    	} else
		    	if (item == mFillButton) {
		    		CamuLib.setCropMode2(mFillButton.mUserData);
		    		mLatestMode = mFillButton.mUserData;
		    	} else
		    	if (item == mFitButton) {
		    		CamuLib.setCropMode2(mFitButton.mUserData);
		    		mLatestMode = mFitButton.mUserData;
		    	}
		    	
		    	// Redraws the list so the new selection and any enabled-state changes show.
		    	mAdapter.notifyDataSetChanged();
			}
		});			
	}


	public void show(boolean set) {
		
		if (!set) {
			setVisibility(View.GONE);
		} else {
			// the list is built lazily on first show
			if (mListView == null) {
				initComponent(getContext());
			}
			
			setVisibility(View.VISIBLE);
			
			// Re-applying the remembered mode restores the last choice each time the toolbar is
			// shown.
			CamuLib.setCropMode2(mLatestMode);
		}		
	}


	public void enableInstaFitFillButtons(boolean set) {
		if (mListView != null) {
			mFillButton.mEnabled = set;
			mFitButton.mEnabled = set;
			mOriginalButton.mEnabled = set;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * This also disables all three items, so clicks are ignored until
	 * enableInstaFitFillButtons(true). mLatestMode is kept.
	 */
	public void resetToDefaults() {
		if (mListView != null) {
	    	for (int i=0;i<mAdapter.getCount();i++) {
	    		mAdapter.getItem(i).mSelected = false;
	    		mAdapter.getItem(i).mEnabled = false;
	    	}
	    	
	    	mAdapter.notifyDataSetChanged();
		}
	}
		
	public void cancel() {
		// Cancelling is followed by accepting, in that order, to close the crop session.
		CamuLib.cancelCrop2();
		CamuLib.acceptCrop2();
	}
	
	public void ok() {
		CamuLib.acceptCrop2();
	}	

}
