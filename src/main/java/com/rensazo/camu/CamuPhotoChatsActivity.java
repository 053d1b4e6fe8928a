/*
 * Shows a scrolling roll of media, lets the user select items, and changes the screen between
 * browsing and a selection mode. The roll owns the selection. Its click callback copies the
 * selection size into mCntMediaSelected, and updateUi then brings the title, bottom popup, action
 * mode, camera button and the roll's select mode in line with that count. The bottom popup sends,
 * edits or collages the selection, and the action mode deletes it. Back and home first clear any
 * selection and only leave for the camera screen when nothing is selected. Orientation changes
 * switch fullscreen and the roll's landscape layout.
 */
package com.rensazo.camu;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CamuPhotoChatsActivity extends ActionBarActivity {
	static private final String TAG = "CamuPhotoChatsActivity";
	/**
	 * Folder submenu items get ids from this value upward, and onOptionsItemSelected treats any id
	 * at or above it as a folder choice, so other menu ids must stay below it.
	 */
	static private final int FOLDER_SUBMENU_BASEID = 1000;

	static private final int PHOTOS_PAGE = 0;
	/**
	 * With one page, PHOTOS_PAGE is the only index switchToPage accepts.
	 */
	static private final int NUM_PAGES = 1;

	private ActionMode mActionMode;
	private BottomPopupView mBottomPopup;
	private SquareImageButton mCamBtn;
	private CamuRollView mCamuroll;
	/**
	 * The count that every UI decision reads; setting it to 0 and calling updateUi is how the
	 * screen leaves selection mode.
	 */
	private int mCntMediaSelected = 0;
	private int mCurrentPage = PHOTOS_PAGE;
	/**
	 * The last visibility asked of the camera button; the hide animation's end callback reads it
	 * so that a show requested mid-hide is not undone.
	 */
	private boolean mCamBtnVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photochats);	

		// make a custom actionbar
		CamuUIHelpers.setupCustomCamuActionBar(this);

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// choose actionbar layout depending on media mode needed
		setupActionbarTitle(true);

		mBottomPopup = (BottomPopupView) findViewById(R.id.pcx_bottom_popup);
		mBottomPopup.setVisibility(View.GONE); // hidden until medias get selected

		mBottomPopup.setListenerRight(new View.OnClickListener() {

			@Override
			public void onClick(View v) { //send btn clicked
				// Send is ignored when nothing is selected.
				if (mCntMediaSelected > 0) {
					CamuUIHelpers.shareMedias(CamuPhotoChatsActivity.this, mCamuroll.getSelectedItems());
				}
			}
		});

		mBottomPopup.setListenerLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) { //edit/collage btn clicked
				// One selected item goes to the camera screen in edit mode, and two or more go to
				// the collage screen; videos block both.
				if (mCntMediaSelected == 1) { //edit
					if(mCamuroll.getSelectedItems().get(0).isVideo()) return; //for now, don't allow video edit
					
					Intent nextScreen = new Intent(CamuPhotoChatsActivity.this, CamuCameraActivity.class);
					// SINGLE_TOP with REORDER_TO_FRONT brings an existing instance of the target
					// forward instead of stacking a new one.
					nextScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					nextScreen.putExtra("mode", "editPic");
					nextScreen.putExtra("returnTo", 1);
					nextScreen.putExtra("filename", mCamuroll.getSelectedItems().get(0).mFilename);
					nextScreen.putExtra("orientation", mCamuroll.getSelectedItems().get(0).mOrientation);
					startActivity(nextScreen);
				}
				else if (mCntMediaSelected > 1) { //collage
					if(!allowCollage()) return;
					
					Intent nextScreen = new Intent(CamuPhotoChatsActivity.this, CamuCollageActivity.class);
					nextScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					ArrayList<String> fileList = new ArrayList<String>();
										
					for (CamuMediaStore.CamuMediaItem cmi : mCamuroll.getSelectedItems()) {
						if(!cmi.isVideo()) {//for now don't allow video meddle in collage editor
							fileList.add(cmi.mFilename);
						}
					}
					
					nextScreen.putStringArrayListExtra("files", fileList);
					startActivity(nextScreen);
				}

				// Reached only when nothing was selected or an editor was started; the early
				// returns keep the selection. Zeroing it means the updateUi in onResume closes
				// selection mode on return.
				mCntMediaSelected = 0;
			}
		});

		mCamBtn = (SquareImageButton) findViewById(R.id.pc_cam_btn);
		mCamuroll = (CamuRollView) findViewById(R.id.pc_camuroll);
		mCamuroll.setEventListener(new CamuRollView.CamuCamurollViewListener() {
			@Override
			public void onMediaClicked(CamuMediaStore.CamuMediaItem cmi) {
				// Re-read from the roll after every click instead of counting here, so both
				// selecting and deselecting keep the count in step.
				mCntMediaSelected = mCamuroll.getSelectedItems().size();
				updateUi();
			}

			@Override
			public void onMediaLongClicked(CamuMediaStore.CamuMediaItem cmi) {
				// Long click opens the viewer for that file and passes the item's position as a
				// parcelable.
				if (cmi != null && cmi.mFilename != null) {
					Intent nextScreen = new Intent(CamuPhotoChatsActivity.this, CamuMediaViewerActivity.class);
					nextScreen.putExtra("filename", cmi.mFilename);

					Bundle b = new Bundle();
					b.putParcelable("position", cmi.mPos);
					nextScreen.putExtras(b);

					startActivity(nextScreen);
				}
			}

			@Override
			public void onMediaScrolled(CamuMediaStore.CamuMediaItem cmi) {
				// A zero timestamp is treated as missing. The title shows the scrolled item's
				// date, and updateTitleDelayed puts the folder title back two seconds after the
				// last scroll.
				if (cmi != null && cmi.mTimeStamp != 0) {
					CamuUIHelpers.setActionbarTitle(CamuPhotoChatsActivity.this, CamuUIHelpers.formatTimeStamp(cmi.mTimeStamp));
					updateTitleDelayed();
				}
			}
		});

		CamuRollCustomListView lv = mCamuroll.getListView();
		
		lv.setListener(new CamuRollCustomListView.ListViewListener() {
			@Override
			public void onScrolledToTop(float x, float y) {
			}

			@Override
			public void onScrolledDown() {
			}
		});

		// Needs mCamuroll already assigned, since both calls use it.
		handleIntentData(getIntent());
		updateOrientation(getResources().getConfiguration());
	}

	/**
	 * True gives the left-aligned photos title layout and false the centred viewer layout; this
	 * class only passes true.
	 */
	private void setupActionbarTitle(boolean photos) {
		if (photos) {
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
			getSupportActionBar().setCustomView(getLayoutInflater().inflate(R.layout.ab_photo_chats, null), params);
		} else {
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			getSupportActionBar().setCustomView(getLayoutInflater().inflate(R.layout.ab_mediaviewer, null), params);
		}
	}

	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		handleIntentData(intent);
	}

	private void handleIntentData(Intent intent) {
		String filename = intent.getStringExtra("filename");
		// Only the presence of the extra matters: it switches to the "Camu" bucket and selects its
		// first media, while the file name itself is not used.
		if (filename != null) {
			intent.removeExtra("filename"); //remove it once consumed
			mCamuroll.setBucket("Camu");
			mCamuroll.selectMedia(0);
		}
	}

	private void updateOrientation(Configuration newConfig) {
		// Orientations other than landscape and portrait leave fullscreen and the roll unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toggleFullscreen(true);
			if (mCamuroll != null) mCamuroll.setLandscapeMode(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			toggleFullscreen(false);
			if (mCamuroll != null) mCamuroll.setLandscapeMode(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation(newConfig);
		// A rotation drops any selection, and updateUi then closes the action mode.
		mCntMediaSelected = 0;
		updateUi();
	}

	private void toggleFullscreen(boolean fullscreen) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (fullscreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		// Changing the flags on the attributes object has no effect until setAttributes applies
		// it.
		getWindow().setAttributes(attrs);
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		// Called when the action mode is created
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.photos_sendmode_menu, menu);

			showCamBtn(false);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.sl_action_trash:
				deleteSelectedMedias();
				return true;
			default:
				return false;
			}
		}

		// Called when the user exits the action mode
		public void onDestroyActionMode(ActionMode mode) {
			// A non-null field means the user closed the mode. destroyActionMode nulls it before
			// calling finish, so this block skips and does not call updateUi again from inside
			// updateUi.
			if (mActionMode != null) {
				mActionMode = null;

				showCamBtn(true); //show the CAM button again when the action mode closes

				if (mCurrentPage == PHOTOS_PAGE) { //if in photos page, exiting action mode should leave no photos selected
					mCntMediaSelected = 0;
					updateUi();
				}
			}
		}
	};

	private void destroyActionMode() {
		if (mActionMode != null) {
			// Cleared before finish so the onDestroyActionMode that finish triggers finds it null.
			ActionMode mode = mActionMode;
			mActionMode = null;
			mode.finish();

			showCamBtn(true);
		}
	}

	/**
	 * Count at or below 0 closes the action mode and select mode. Otherwise the mode is started
	 * only once and its title is refreshed each time; for example, 3 selected formats pc_am_select
	 * with 3.
	 */
	private void updateUi() {
		updateTitle();
		updateBottomPopup();

		if (mCntMediaSelected <= 0) {
			destroyActionMode();
			mCamuroll.setSelectMode(false);
			supportInvalidateOptionsMenu();
		} else {
			if (mActionMode == null) {
				mActionMode = startSupportActionMode(mActionModeCallback);
				mCamuroll.setSelectMode(true);
			}

			mActionMode.setTitle(String.format(getResources().getString(R.string.pc_am_select), mCntMediaSelected));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photos_menu, menu);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);

		return super.onCreateOptionsMenu(menu);
	}

	// handle button activities
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button behaves exactly like back.
			if (gotoHome()) {
				finish();
				gotoCamera();
			}
			break;
		case R.id.sl_action_settings:
			switchToSettings();
			break;
		default:
			// Ids at or above the base come from populateMediaStoreFolders, whose item titles are
			// bucket names; for example, id 1002 picks the third bucket in the list.
			if (item.getItemId() >= FOLDER_SUBMENU_BASEID) {
				mCamuroll.setBucket(item.getTitle().toString());
				updateUi();
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	private void switchToSettings() {
		Intent nextScreen = new Intent(this, CamuSettingsActivity.class);
		startActivity(nextScreen);
	}

	@Override
	public void onResume() {
		super.onResume();

		mCamuroll.onResume();
		updateUi();
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The first press with a selection only clears it and returns false. True, which lets callers
	 * finish and open the camera, comes only when nothing is selected.
	 */
	private boolean gotoHome() {
		boolean goHome = false;

		if (mCntMediaSelected > 0) {
			mCntMediaSelected = 0;
			updateUi();			
		}
		else {
			goHome = true;
		}

		return goHome;
	}

	// called when android back button is pressed
	@Override
	public void onBackPressed() {
		if (gotoHome()) {
			finish();
			gotoCamera();
		}
	}

	private void gotoCamera() {
		Intent intent = new Intent(this, CamuCameraActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	public void cameraBtnClicked(View view) {
		mCntMediaSelected = 0; //prevent going back into this mode when returning

		finish();
		gotoCamera();
	}

	public void switchToPage(int where) {
		// Out-of-range indices and the current page are ignored.
		if (where >= 0 && where < NUM_PAGES && where != mCurrentPage) {
			mCamuroll.onResume();
			
			showCamBtn(true);

			mCurrentPage = where;
			supportInvalidateOptionsMenu();
			updateUi();
		}
	}

	private void showCamBtn(boolean show) {
		// Stops any running show or hide before starting the next one.
		mCamBtn.clearAnimation();

		if (show) {
			mCamBtn.setVisibility(View.VISIBLE);
			mCamBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_popup_anim_show));

			mCamBtnVisible = true;
		}
		else {
			Animation hideAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_popup_anim_hide);
			hideAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					//hide it really at end of the animation
					if (!mCamBtnVisible) {
						mCamBtn.clearAnimation();
						mCamBtn.setVisibility(View.GONE);
					}									
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
			});

			mCamBtn.startAnimation(hideAnim);

			mCamBtnVisible = false;
		}
	}

	// fills the folder submenu with the media store buckets
	public void populateMediaStoreFolders(MenuItem item) {
		// Rebuilt on every call, so buckets that were removed disappear. Item i gets id
		// FOLDER_SUBMENU_BASEID + i and order i, and the active bucket is shown checked.
		SubMenu subm = item.getSubMenu();
		subm.clear();

		List<String> buckets = CamuMediaStore.getBucketList(this);
		int id = FOLDER_SUBMENU_BASEID;
		String activeBucket = mCamuroll.getMediaStore().getActiveBucket();

		for (String bucket : buckets) {
			MenuItem menuItem = subm.add(0, id, id - FOLDER_SUBMENU_BASEID, bucket);
			menuItem.setCheckable(true);
			if (bucket.equals(activeBucket)) {
				menuItem.setChecked(true);				
			}
			id++;
		}
	}

	private Handler mTitleUpdateHandler = new Handler();
	private Runnable mTitleUpdateRunnable = new Runnable() {
		public void run() {
			updateTitle();
		}
	};
	private void updateTitleDelayed() { //schedule a title update after a timeout. Each time scroll event happens, timout is refreshed
		// Removing the pending runnable first restarts the two-second wait on every scroll event,
		// so the title only reverts once scrolling has paused.
		mTitleUpdateHandler.removeCallbacks(mTitleUpdateRunnable);
		mTitleUpdateHandler.postDelayed(mTitleUpdateRunnable, 2000);
	}

	private void updateTitle() {
		if (mCurrentPage == PHOTOS_PAGE) {
			String activeBucket = mCamuroll.getMediaStore().getActiveBucket();
			// The "Camu" bucket shows the localized photos title, and other buckets show their
			// name in upper case, such as "Downloads" becoming "DOWNLOADS".
			if (activeBucket.equals("Camu")) {
				CamuUIHelpers.setActionbarTitle(this, getResources().getString(R.string.pc_photos_title));
			} else {
				CamuUIHelpers.setActionbarTitle(this, activeBucket.toUpperCase(Locale.getDefault()));
			}
		}
	}
	
	/**
	 * False if any selected item is null or a video; an empty selection returns true.
	 */
	private boolean allowCollage() {
		for (CamuMediaStore.CamuMediaItem cmi : mCamuroll.getSelectedItems()) {
			if(cmi == null || cmi.isVideo()) return false;
		}
		
		return true;
	}

	private void updateBottomPopup() {
		SquareImageButton cambtn = (SquareImageButton) findViewById(R.id.pc_cam_btn);

		// With a selection, the camera button is hidden and the popup shows send on the right. The
		// left label is collage for an all-photo multi-selection or edit for one photo, and blank
		// otherwise.
		if (mCntMediaSelected > 0) {
			cambtn.setVisibility(View.GONE);

			mBottomPopup.show();
			mBottomPopup.setColor(getResources().getColor(R.color.camu_black));
			mBottomPopup.setRightTextStyle(true);
			mBottomPopup.setTextRight(getResources().getString(R.string.pc_send));

			// Guards the get(0) below in case the roll has no selected items while the cached
			// count is non-zero.
			if (mCamuroll.getSelectedItems().size() > 0) {
				if (mCntMediaSelected > 1) {				
					if(allowCollage()) { //enable collage if all photos selected
						mBottomPopup.setTextLeft(getResources().getString(R.string.pc_collage)); 
					}
					else { //otherwise hide it 
						mBottomPopup.setTextLeft("");	
					}
				}
				else {
					CamuMediaStore.CamuMediaItem item = mCamuroll.getSelectedItems().get(0);
					//edit only enabled for photos
					if(item != null && !item.isVideo()) {
						mBottomPopup.setTextLeft(getResources().getString(R.string.pc_edit));
					}
					else {
						mBottomPopup.setTextLeft("");							
					}
				}
			}
		}
		else {
			cambtn.setVisibility(View.VISIBLE);

			mBottomPopup.dismiss();
		}
	}

	private void deleteSelectedMedias() {
		// Only the positive button deletes; it then zeroes the count so updateUi closes selection
		// mode.
		DialogInterface.OnClickListener deleteDlgListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					mCamuroll.deleteSelectedItems();
					mCntMediaSelected = 0;
					updateUi();
					break;
				case DialogInterface.BUTTON_NEGATIVE:				
					break;
				}				
			}
		};

		CamuUIHelpers.getAlertDialogBuilder(this)
		.setMessage(R.string.pc_delete_files_query)
		.setPositiveButton(getResources().getString(R.string.pc_delete_positive), deleteDlgListener)
		.setNegativeButton(getResources().getString(R.string.pc_delete_negative), deleteDlgListener)
		.show();
	}
}
