/*
 * Full-screen viewer that pages through photos and videos: either one file named in the launching
 * intent, or every item of a CamuMediaStore starting from a parcelled cursor position. onCreate
 * reads the intent, builds the store and calls initPager, whose adapter creates one page fragment
 * per position; each fragment loads its photo or video through an AsyncTask and fades it in. The
 * page-change listener keeps the current index, filename, type and orientation fields up to date,
 * and the title, the edit/share popup and the delete action all read them. Landscape switches to
 * fullscreen and hides the popup.
 */
package com.rensazo.camu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensazo.camu.CamuMediaStore.CamuMediaItem;
import com.rensazo.camu.CamuMediaStore.CamuMediaStoreCursor;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class CamuMediaViewerActivity extends ActionBarActivity {

    /**
     * One pager page. The adapter fills the public fields before the fragment is shown, and
     * onCreateView uses them to pick the photo or the video layout and start loading.
     */
    public static class CamuMediaViewerPageFragment extends Fragment {
        private Animation mFadeAnim;
        /**
         * File to show; set by the adapter in getItem, and may stay null when the store has no
         * current item.
         */
        public String mFilename;
        public boolean mFileIsVideo;
        /**
         * Decode options handed over from the activity; every page receives the same instance.
         */
        public BitmapFactory.Options mOpts;
        
        /**
         * Fades the view in only while the fragment is attached and the view is at least partly on
         * screen. The animation is loaded once and reused on later calls from this fragment.
         */
        private void showMediaAnim(View v) {
            Activity act = getActivity();
            if (act != null) {
                Rect r = new Rect();
                if (v.getGlobalVisibleRect(r)) {
                    if (mFadeAnim == null) {
                        mFadeAnim = AnimationUtils.loadAnimation(act, R.anim.gen_fade_in);
                    }
                    v.startAnimation(mFadeAnim);
                }
            }
        }

        /**
         * Decodes the photo off the UI thread, then applies the rotation and bitmap on the UI
         * thread through onProgressUpdate instead of onPostExecute.
         */
        private void loadPhoto(final String filename, final ProgressBar progress, final PhotoView view) {
            progress.setVisibility(View.GONE);
            new AsyncTask<Object, Object, Object>() {
                protected Object doInBackground(Object... params) {
                    Bitmap bmp = null;
                    int rotation = 0;
                    try {
                        // Rotation comes from the file itself; if it or the decode throws, the
                        // defaults published below are 0 and a null bitmap.
                        rotation = CamuImageUtils.getImageRotation(filename);
                        // mMaxImageSize is the activity's static limit, set in onCreate before any
                        // page is created.
                        bmp = CamuImageUtils.decodeFile(new File(filename), mMaxImageSize, mOpts);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    publishProgress(bmp,rotation);
                    return null;
                }
                @SuppressLint("NewApi")
                protected void onProgressUpdate(Object... values) {
                    // Only an Integer first value shows the spinner; the publish above always
                    // sends a Bitmap or null, so it takes the else branch.
                    if (values[0] instanceof Integer) {
                        progress.setVisibility(View.VISIBLE);
                    } else {
                        int rot = (Integer)values[1];
                        
                        RotateLayout.LayoutParams lp = (RotateLayout.LayoutParams)view.getLayoutParams();
                        // 90 and 270 are swapped before they become the layout angle, so
                        // RotateLayout turns the view the opposite way from the stored rotation; 0
                        // and 180 pass through unchanged.
                        if (rot == 90)
                            rot = 270;
                        else if (rot == 270)
                            rot = 90;
                        lp.mAngle = rot;
                        view.setLayoutParams(lp);
                        
                        view.setImageBitmap((Bitmap)values[0]);
                        // Keeps PhotoView from letting the parent pager take the drag when the
                        // image reaches an edge.
                        view.setAllowParentInterceptOnEdge(false);
                        // The new angle in the layout params only takes effect after a layout
                        // pass.
                        view.requestLayout();
                        
                        showMediaAnim(view);
                        progress.setVisibility(View.GONE);
                    }
                }
            }.execute();
        }

        /**
         * The background step only passes the path back; the thumbnail, controls and path are all
         * set on the UI thread in onProgressUpdate.
         */
        private void loadVideo(final String filename, final ProgressBar progress, final CamuVideoPlayerView view) {
            progress.setVisibility(View.GONE);
            new AsyncTask<Object, Object, Object>() {
                protected Object doInBackground(Object... params) {
                    publishProgress(filename);
                    return null;
                }
                protected void onProgressUpdate(Object... values) {
                    if (values[0] instanceof Integer) {
                        progress.setVisibility(View.VISIBLE);
                    } else {
                        String path = (String)values[0];
                        // The thumbnail is built synchronously here on the UI thread, from the
                        // video at this path.
                        view.setVideoThumb(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
                        view.showControls(true);
                        view.setVideoPath(path);
                        // mAutoPlayVideo is static and is cleared after the first play. Only the
                        // first video page to load after onCreate set the flag starts by itself;
                        // pages built later need a tap.
                        if (mAutoPlayVideo) {
                            view.playVideo(getActivity());
                            mAutoPlayVideo = false;
                        }

                        showMediaAnim(view);
                        progress.setVisibility(View.GONE);
                    }
                }
            }.execute();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = null;
            if (!mFileIsVideo) {
                rootView = (ViewGroup) inflater.inflate(R.layout.mediaviewer_photo_fragment, container, false);
                loadPhoto(mFilename, (ProgressBar)rootView.findViewById(R.id.mvp_progress), (PhotoView)rootView.findViewById(R.id.mv_image));
            } else {
                rootView = (ViewGroup) inflater.inflate(R.layout.mediaviewer_video_fragment, container, false);
                loadVideo(mFilename, (ProgressBar)rootView.findViewById(R.id.mvv_progress), (CamuVideoPlayerView)rootView.findViewById(R.id.mp_videoplayer));
            }
            return rootView;
        }
    }

    /**
     * Backs the pager. With the one-argument constructor it reads the activity's mMedias; with a
     * filename it serves that file on every position.
     */
    private class CamuImagePreviewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Repeat count for the item list, so the pager can be swiped in either direction for a
         * long way before reaching an end.
         */
        public final static int LOOPS_COUNT = 1000;
        private String  mFilename = null;
        private boolean mFileIsVideo = false;
        
        public CamuImagePreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public CamuImagePreviewPagerAdapter(FragmentManager fm, String filename, boolean isVideo) {
            super(fm);
            mFilename = filename;
            mFileIsVideo = isVideo;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment. FragmentStatePagerAdapter asks for one whenever a
            // position comes near the visible page.
            CamuMediaViewerPageFragment frag = new CamuMediaViewerPageFragment();
            frag.mOpts = mOpts;
            if (mFilename != null) {
                frag.mFilename = mFilename;
                frag.mFileIsVideo = mFileIsVideo;
                
            } else if (mMedias != null && mMedias.getCount() > 0) {
                int i = position % mMedias.getCount();
                mMedias.seek(i);
                CamuMediaItem media = mMedias.getCurrent();
                if (media != null) {
                    frag.mFileIsVideo = media.isVideo();
                    frag.mFilename = media.mFilename;
                }
            }
            return frag;
        }

        @Override
        public int getCount() {
            // One item, or none, gives a count of 1 and no looping. With 4 items the count is 4 *
            // 1000 = 4000.
            return (mMedias != null && mMedias.getCount() > 1 ? mMedias.getCount()*LOOPS_COUNT : 1);
        }
    }

    /**
     * Static so the static page fragments can read it; recomputed on every onCreate.
     */
    private static int mMaxImageSize;
    /**
     * Set in onCreate when the first item is a video, cleared by the first page that autoplays.
     */
    private static boolean       mAutoPlayVideo  = false;
    private        boolean       mSingleFileMode = false;
    private ViewPager            mPager;
    public PagerAdapter         mPagerAdapter;
    public int                   mCurMediaIndex;
    private String              mCurFilename;
    private boolean             mCurFileIsVideo;
    private int                 mCurFileOrientation;
    private String              mCustomTitleLine1;
    private String              mCustomTitleLine2;
    private Button              mEditBtn;
    private BottomPopupView     mBottomPopup;
    /**
     * One options object shared by every page fragment through the adapter.
     */
    private BitmapFactory.Options mOpts = new BitmapFactory.Options();
    private CamuMediaStore       mMedias;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediaviewer);

        // Must come before initPager, because page fragments read this limit while decoding.
        mMaxImageSize = CamuImageUtils.guessImageMaxSize(this);
        
        // custom action bar.
        CamuUIHelpers.setupCustomCamuActionBar(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The custom view holds the two title TextViews that setActionbarTitle looks up.
        getSupportActionBar().setCustomView(inflater.inflate(R.layout.ab_mediaviewer, null), params);

        mBottomPopup = (BottomPopupView)findViewById(R.id.mv_bottom_popup);

        mBottomPopup.setTextLeft(getResources().getString(R.string.mv_edit_media));
        mBottomPopup.setTextRight(getResources().getString(R.string.mv_share_media));
        
        // buttons on popup.
        mBottomPopup.setRightTextStyle(true);
        mBottomPopup.setColor(getResources().getColor(R.color.camu_ab_transparent));
        mBottomPopup.setListenerLeft(new View.OnClickListener() {
            public void onClick(View v) {
                editCurrentMedia();
            }
        });
        mBottomPopup.setListenerRight(new View.OnClickListener() {
            public void onClick(View v) {
                shareCurrentMedia();
            }
        });
        // The left popup button is kept so it can be hidden for videos, which can't be edited.
        mEditBtn = (Button)mBottomPopup.findViewById(R.id.bp_text_left);
    
        // Intent extras: showsingle selects single-file mode; filename, isVideo and orientation
        // describe that file; title1 and title2 are the fixed titles used in that mode.
        Intent i = getIntent();
        mSingleFileMode = i.getBooleanExtra("showsingle", false);
        mCurFileIsVideo = i.getBooleanExtra("isVideo", false);
        mCurFilename = i.getStringExtra("filename");
        mCurFileOrientation = i.getIntExtra("orientation", 0);
        mCustomTitleLine1 = i.getStringExtra("title1");
        mCustomTitleLine2 = i.getStringExtra("title2");

        CamuMediaItem media = null;
        if (!mSingleFileMode) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // Multi-file mode needs a CamuMediaStoreCursor under "position"; its absolute
                // position becomes the starting index.
                CamuMediaStoreCursor cursor = b.getParcelable("position");
                mMedias = new CamuMediaStore(this, cursor);
                mCurMediaIndex = cursor.getAbsolutePos();
                mMedias.seek(mCurMediaIndex);
                media = mMedias.getCurrent();
                if (media != null && media.isVideo()) {
                    mAutoPlayVideo = true;
                }
            }
        } else {
            mCurMediaIndex = 0;
            if (mCurFileIsVideo) {
                mAutoPlayVideo = true;
            }
        }
        
        // With neither a store nor a filename there is nothing to show. finish() doesn't return
        // early, so the steps below still run, and initPager does nothing without a filename or a
        // current item.
        if (mMedias == null && mCurFilename == null) {
            finish();
        }
        
        // In multi-file mode initPager takes the filename from the store's current item.
        initPager(media);
        updateBottomPopup(false);
        supportInvalidateOptionsMenu();

        // Applies fullscreen for the starting orientation, since onConfigurationChanged isn't
        // called for it.
        updateOrientation(getResources().getConfiguration());
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops playback on every page still attached to the pager before the activity leaves the
        // foreground.
        stopDisplayedVideos(mPager);
    }
    
    /**
     * In single-file mode the popup is always hidden. Otherwise fullscreen dismisses it and normal
     * mode shows it.
     */
    private void updateBottomPopup(boolean fullscreen) {
        if (mSingleFileMode) {
            mBottomPopup.setVisibility(View.GONE);
        } else if (fullscreen) {
            mBottomPopup.dismiss();
        } else {
            mBottomPopup.show();
        }
    }

    /**
     * Also runs again after a delete, so it replaces the adapter and resets the title and starting
     * page each time.
     */
    private void initPager(CamuMediaItem currentMedia) {
        if (mCurFilename != null || currentMedia != null) {
            int mediaCnt = 0;
            if (mSingleFileMode) {
                mPagerAdapter = new CamuImagePreviewPagerAdapter(getSupportFragmentManager(), mCurFilename, mCurFileIsVideo);
                mediaCnt = 1;
            } else {
                if (currentMedia != null) {
                    // Overwrites the intent's file fields with the store's current item, so edit
                    // and share act on what is shown.
                    mCurFileIsVideo = currentMedia.isVideo();
                    mCurFilename = currentMedia.mFilename;
                    mCurFileOrientation = currentMedia.mOrientation;
                    mediaCnt = mMedias.getCount();
                    mPagerAdapter = new CamuImagePreviewPagerAdapter(getSupportFragmentManager());
                } else {
                    // With no current item no adapter is created, and the -1 makes the title read
                    // position 0.
                    mCurMediaIndex = -1; 
                }
            }
            
            if (mEditBtn != null) {
                mEditBtn.setVisibility(mCurFileIsVideo ? View.GONE : View.VISIBLE);
            }
            updateTitle(currentMedia, mCurMediaIndex + 1, mediaCnt);
            mPager = (ViewPager)findViewById(R.id.mv_pager);
            mPager.setAdapter(mPagerAdapter);
            // Starts in the middle of the looped range so the user can swipe both ways. With 4
            // items and index 1: 4 * 1000 / 2 + 1 = 2001, and 2001 % 4 = 1 maps back to the same
            // item.
            mPager.setCurrentItem(mediaCnt * CamuImagePreviewPagerAdapter.LOOPS_COUNT / 2 + mCurMediaIndex, false);
            // Set after setCurrentItem, so the jump to the starting page doesn't trigger
            // onPageSelected.
            mPager.setOnPageChangeListener(mPageChangeListener);
        }
    }
    
    private void updateOrientation(Configuration newConfig) {
        // Orientations other than landscape and portrait leave fullscreen as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullscreen(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            toggleFullscreen(false);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation(newConfig);
    }

    /**
     * Sets or clears only the fullscreen bit, so other window flags stay as they are.
     */
    private void toggleFullscreen(boolean fullscreen) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (fullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(attrs);
        updateBottomPopup(fullscreen);
    }

    /**
     * Walks the view tree depth first and stops every CamuVideoPlayerView it finds, including
     * pages the pager keeps off screen.
     */
    private void stopDisplayedVideos(ViewGroup root) {
        if (root != null) {
            for (int i = 0; i < root.getChildCount(); ++i) {
                View v = root.getChildAt(i);
                if (v instanceof CamuVideoPlayerView) {
                    ((CamuVideoPlayerView)v).stopVideo();
                } else if (v instanceof ViewGroup) {
                    stopDisplayedVideos((ViewGroup)v);
                }
            }
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int position) {
            stopDisplayedVideos(mPager);
            // Recovers the item count by dividing out the loop factor; with 4 items, 4000 / 1000 =
            // 4, and page 2003 gives index 3.
            int cnt = mPagerAdapter.getCount() / CamuImagePreviewPagerAdapter.LOOPS_COUNT;
            int pos = position % cnt;
            mCurMediaIndex = pos;
            if (!mSingleFileMode) {
                // Seeks again because getItem may have moved the shared store position to a
                // neighbouring page.
                mMedias.seek(mCurMediaIndex);
                CamuMediaItem media = mMedias.getCurrent();
                if (media != null) {
                    // If the store returns no item, the previous file fields are kept.
                    mCurFilename = media.mFilename;
                    mCurFileIsVideo = media.isVideo();
                    mCurFileOrientation = media.mOrientation;
                }
                if (mEditBtn != null) {
                    mEditBtn.setVisibility(mCurFileIsVideo ? View.GONE : View.VISIBLE);
                }
                updateTitle(media, pos + 1, cnt);
            } else {
                updateTitle(null, pos + 1, cnt);
            }
        }
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Single-file mode shows the two fixed intent titles. Otherwise line one is the mv_title
     * format filled with position and count, and line two is the item's formatted timestamp, or
     * null when there is no item.
     */
    private void updateTitle(CamuMediaItem item, int pos, int cnt) {
        if (mSingleFileMode) {
            setActionbarTitle(mCustomTitleLine1, mCustomTitleLine2);
        } else {
            String dateStr = null;
            if (item != null) {
                dateStr = CamuUIHelpers.formatTimeStamp(item.mTimeStamp);
            }
            setActionbarTitle(String.format(getResources().getString(R.string.mv_title), pos, cnt), dateStr);
        }
    }

    private void setActionbarTitle(String title1, String title2) {
        TextView title1View = (TextView)findViewById(R.id.ab_title1);
        // Falls back to the standard action bar title when the custom view has no first title
        // field.
        if (title1View == null) {
            getSupportActionBar().setTitle(title1);
        } else {
            title1View.setText(title1);
            TextView title2View = (TextView)findViewById(R.id.ab_title2);
            title2View.setText(title2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mediavieweractivity_menu, menu);
        MenuItem item = menu.findItem(R.id.mv_action_trash);
        // Delete is offered only for store-backed browsing, because its handler rebuilds mMedias.
        if (mSingleFileMode) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retval = true;
                break;
            case R.id.mv_action_trash:
                deleteCurrentMedia();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }
    
    private void editCurrentMedia() {
        Intent nextScreen = new Intent(this, CamuCameraActivity.class);
        // These flags bring an existing camera activity to the front instead of stacking a new
        // one.
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        nextScreen.putExtra("mode", "editPic");
        nextScreen.putExtra("filename", mCurFilename);
        // Passes the orientation saved from the intent or the store item, together with the file,
        // to the edit screen.
        nextScreen.putExtra("orientation", mCurFileOrientation);
        startActivity(nextScreen);
    }

    private void shareCurrentMedia() {
        // The share helper takes a list, so the current file is wrapped as a single new item.
        ArrayList<CamuMediaStore.CamuMediaItem> files = new ArrayList<CamuMediaStore.CamuMediaItem>(1);
        files.add(new CamuMediaStore.CamuMediaItem(mCurFilename, mCurFileIsVideo));
        CamuUIHelpers.shareMedias(this, files);
    }
    
    /**
     * Asks for confirmation first; only the positive button changes anything.
     */
    private void deleteCurrentMedia() {
        DialogInterface.OnClickListener deleteDlgListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Removes the file, then rebuilds the store from the current item's position
                        // (seeking back first, as getItem may have moved the shared store) and
                        // reinitialises the pager, so the adapter, title, edit button and starting
                        // page reflect the shorter list; deleting the last item shows the new last.
                        CamuMediaStore.removeMedia(CamuMediaViewerActivity.this, mCurFilename);
                        mMedias.seek(mCurMediaIndex);
                        CamuMediaStoreCursor cursor = mMedias.getPosition();
                        mMedias = new CamuMediaStore(CamuMediaViewerActivity.this, cursor);
                        mCurMediaIndex = Math.min(cursor.getAbsolutePos(), mMedias.getCount() - 1);
                        mMedias.seek(mCurMediaIndex);
                        initPager(mMedias.getCurrent());
                        break;
                    default:
                        break;
                }
            }
        };
        CamuUIHelpers.getAlertDialogBuilder(this)
            .setMessage(R.string.mv_delete_media_query)
            .setPositiveButton(getResources().getString(R.string.mv_delete_positive), deleteDlgListener)
            .setNegativeButton(getResources().getString(R.string.mv_delete_negative), deleteDlgListener)
            .show();
    }
}
