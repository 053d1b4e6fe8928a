package com.rensazo.camu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rensazo.camu.CamuMediaStore.CamuMediaItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This layout browses the Camera Rolls the device has stored.
 * The results are returned via a basic callback.
 *
 * @see {@link CamuMediaStore}
 * @see {@link CamuRollViewAdapter}
 */
public class CamuRollView extends FrameLayout {
	/** Landscape toggle */
	private boolean mLandscapeMode = false;
	private Bitmap mVideoOverlayIcon = null;

	private CamuMediaStore mMedias = null;
	static private int mMaxColumns = 3;

	private static final int mMaxThreads = 2;
	private static final int mMaxPreloadRows = 4;
	private static final int mMaxKeptRows = 10;
	private static final boolean mGroupByDate = false;
	private static final boolean mEnableMultiSelect = true;

	/** Helper class to draw thumbnails asynchronously. */
	@SuppressWarnings("unused")
	class ThumbUpdater implements Runnable {
		/** Row being updated */
		private CamuRollRow mRow = null;

		/** Decoding options reused between rows */
		private BitmapFactory.Options mOpts = new BitmapFactory.Options();

		/** Constructor */
		public ThumbUpdater(CamuRollRow row) {
			mRow = row;
			// One 32 KB decode buffer per updater, kept across rows because the updater and its
			// options are reused.
			mOpts.inTempStorage = new byte[32768];
		}

		/** Reuses the instance for another row. */
		public void setRow(CamuRollRow row) { mRow = row; }

		@Override
		public void run() {
			final CamuMediaItem[] updateList;
			final int numItems;
			Bitmap thumb;

			// State 1 means a load was requested by submitRowUpdate; any other state, a divider or
			// no row means nothing to do, and the updater goes back to the pool.
			if (mRow == null || mRow.mIsDivider || mRow.mThumbState != CamuRollRow.LOAD_THUMB) {
				synchronized (mAvailableUpdaters) {
					mAvailableUpdaters.add(this);
				}
				return;
			}

			updateList = mRow.mColumns;
			numItems = updateList.length;

			for (int t = 0; t < numItems; ++t) {
				final	CamuMediaItem item = updateList[t];
				if (item == null || item.mFilename == null)
					continue;

				// The row may have been recycled or reset while this updater waited; stop decoding
				// and return the updater to the pool.
				if (mRow.mThumbState != CamuRollRow.LOAD_THUMB) {
					synchronized (mAvailableUpdaters) {
						mAvailableUpdaters.add(this);
					}
					return;
				}

				// Options are reset on every item because the same instance is shared by all
				// decodes of this updater.
				mOpts.inPurgeable = false;
				mOpts.inScaled = false;
				thumb = item.generateThumbnail(mRow.mIsFirstRow ? mCellSizes[0] : mCellSizes[1], mOpts);

				// State changed during decoding, so the bitmap is dropped rather than attached to
				// a row no longer being loaded. This path does not return the updater to the pool,
				// so the next getUpdater call may build a new one.
				if (mRow.mThumbState != CamuRollRow.LOAD_THUMB) {
					return;
				}
				else {
					item.mThumb = thumb;
				}
			}

			// State 2 marks the row as fully loaded so submitRowUpdate skips it; clearing mRow
			// keeps the pooled updater from holding the row.
			mRow.mThumbState = CamuRollRow.HAS_THUMB;
			mRow = null;

			// Coalesces the adapter refresh; many rows finishing together cause a single notify
			// 150 ms later.
			delayedListUpdate(true /*maybeGC*/);

			synchronized (mAvailableUpdaters) {
				mAvailableUpdaters.add(this);
			}
		}
	};

	/** UI Elements */
	private CamuRollViewAdapter mListAdapter;
	private CamuRollCustomListView mListView;
	private LinearLayout mNoMediaView;

	/** Cell size */
	private int[] mCellSizes = new int[2];

	/** Listener */
	private CamuCamurollViewListener mListener = null;

	/** Current selected items */
	private ArrayList<CamuMediaItem> mSelectedItems = new ArrayList<CamuMediaItem>();
	private boolean mSelectModeEnabled = false;

	/** Pending selection index */
	private int	mPendingSelectIdx = -1;

	/** Notifiyer helper */
	private boolean mDelayedUpdatePending = false;

	/** Helpers */
	private DateFormat mDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG,
			Locale.getDefault());
	private int mPrevLastInScreen = -1;
	private int mPrevFirstRow = -1;
	private int mMediaCount;

	/** temporary variables */
	private ArrayList<CamuMediaItem> mMediaPool
		= new ArrayList<CamuMediaItem>(100);

	/** Background thread to update the camera roll thumbnails. */
	private ArrayList<ThumbUpdater> mAvailableUpdaters
		= new ArrayList<ThumbUpdater>(10);
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor)Executors
		.newFixedThreadPool(mMaxThreads, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				final Thread thread = new Thread(r);
				// Minimum priority keeps decoding from competing with the UI thread.
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});

	/** Notifies the listview that contents are available. */
	private Runnable mNotifyListChange = new Runnable() {
		@Override
		public void run() {
			// Retries a selection that was requested before its row existed in the adapter.
			if (mPendingSelectIdx != -1) {
				selectMedia(mPendingSelectIdx);
			}

			mListAdapter.notifyDataSetChanged();
			mDelayedUpdatePending = false;
		}
	};

	/** All around callback */
	static public interface CamuCamurollViewListener
	{
		/**
		 * Called when any thumb is single clicked.
		 * @param item The clicked item.
		 */
		public void onMediaClicked(final CamuMediaItem item);

		/**
		 * Called when any thumb is long clicked.
		 * @param item Long clicked item.
		 */
		public void onMediaLongClicked(final CamuMediaItem item);

		/**
		 * Sets the date text when a media is shown.
		 * @param item The shown item.
		 */
		public void onMediaScrolled(final CamuMediaItem item);
	};

	/** Default constructor */
	public CamuRollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	/** Second default constructor */
	public CamuRollView(Context context) {
		super(context);
		initComponent(context);
	}

	/** Sets the listener. */
	public void setEventListener(final CamuCamurollViewListener listener) {
		mListener = listener;
	}

	/**
	 * Getter for the internal CamuMediaStore instance.
	 * @return The current media store instance.
	 */
	public CamuMediaStore getMediaStore() {
		return mMedias;
	}

	/**
	 * Gets the list of currently selected media items.
	 * @return The selected items.
	 */
	public ArrayList<CamuMediaItem> getSelectedItems() {
		return mSelectedItems;
	}

	/**
	 * Sets the landscape mode. The view will change the number of columns
	 * when toggled.
	 * @param set
	 */
	public void setLandscapeMode(boolean set) {
		if (mLandscapeMode != set) {
			mLandscapeMode = set;
			recalcCells();
			refreshAll();
		}
	}

	/**
	 * Selects the nth item in the list. There's no guarantee the item will
	 * be actually selected; this call can be delayed until the library is
	 * loaded, and if the library contains fewer items then is asked to
	 * select then no action will be taken.
	 *
	 * @param idx Index of the item to select.
	 */
	public void selectMedia(int idx) {
		if (mListAdapter != null) {
			CamuMediaItem selItem = mListAdapter.setSelected(idx, true);

			if (selItem == null) {
				mPendingSelectIdx = idx;
			}
			else {
				mPendingSelectIdx = -1;

				setSelectMode(true);

				selItem.setSelected(true);
				mSelectedItems.add(selItem);
				if (mListener != null) {
					mListener.onMediaClicked(selItem);
				}
			}
		} else {
			mPendingSelectIdx = idx;
		}
	}

	/**
	 * Clears the list of selected items, with a single eventual exception.
	 * @param except The item to keep selected.
	 */
	private void unselectAll(CamuMediaItem except) {
		// The except item stays marked selected but is still removed from the list.
		for (CamuMediaItem selItem : mSelectedItems) {
			if (selItem != except) {
				selItem.setSelected(false);
			}
		}

		mSelectedItems.clear();
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Enables/Disables multiselection of imageItems.
	 *
	 * @param set
	 */
	public void setSelectMode(boolean set) {
		if (set != mSelectModeEnabled) {
			mListAdapter.notifyDataSetChanged();
			mSelectModeEnabled = set;

			// Leaving select mode drops every selection.
			if (!set) {
				unselectAll(null);
			}
		}
	}

	/** Change the media store to use the last active bucket */
	public void refreshAll() {
		setBucket(mMedias.getActiveBucket());
		mMedias.setChanged(false);
	}

	/** Change the media store to use the parameter bucket. */
	public void setBucket(String bucket) {
		mMedias.setActiveBucket(getContext(), bucket);

		resetAll();
		updateMediaCount();
	}

	/** Ends the thumbnail threads with the screen; they would otherwise keep this view alive. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mThreadPool.shutdown();
	}

	/** Clears the rows, the media pool and the selection state */
	private void resetAll() {
		unselectAll(null);
		mMediaPool.clear();
		mListAdapter.clear();
		mListAdapter.notifyDataSetChanged();
		mListView.invalidateViews();

		mPrevLastInScreen = -1;
		mPrevFirstRow = -1;
	}

	/**
	 * Returns whether two milliseconds timestamps are in the same day or not.
	 *
	 * @param date1 first milliseconds
	 * @param date2 second milliseconds
	 * @return true iff the milliseconds timestamps refers to the same day.
	 */
	private boolean isEqualDay(long date1, long date2) {
		Calendar cal1 = Calendar.getInstance();

		cal1.setTimeInMillis(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(date2);

		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
				&& cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
	}

	/** Count how much images are in the same day. */
	private synchronized int countItems(int fromIdx, long refDate) {
		int cnt = 0;
		int i = fromIdx;

		// Keeps pulling items into the pool, mMaxColumns at a time, until a different day is found
		// or the store is exhausted; i carries over so pooled items are not counted twice.
		while (mMedias.hasMore() || i < mMediaPool.size()) {
			mMedias.getItems(mMediaPool, mMaxColumns);

			for (; i < mMediaPool.size(); ++i) {
				if (isEqualDay(refDate, mMediaPool.get(i).mTimeStamp)) {
					++cnt;
				} else {
					return cnt;
				}
			}
		}

		return cnt;
	}

	/** Loads a new CamuRollRow from the data source. */
	private synchronized CamuRollRow loadRow() {
		CamuRollRow listRow = null;

		// Keeps at least two rows of items buffered so a row can be filled without hitting the
		// store for every cell.
		if (mMediaPool.size() < mMaxColumns * 2 && mMedias.hasMore()) {
			mMedias.getItems(mMediaPool, mMaxColumns * 2);
		}

		if (mMediaPool.size() > 0)
		{
			listRow = new CamuRollRow(mMediaPool.get(0).mTimeStamp);
			final int cnt = mMaxColumns;

			// A row always has exactly mMaxColumns cells; when the pool runs out the tail is
			// padded with the adapter filler. Example: 7 items with 3 columns give rows of 3, 3
			// and 1 plus 2 fillers.
			for (int t = 0; t < cnt; ++t) {
				if (mMediaPool.size() == 0) {
					// add item-like filler to complete the grid
					listRow.mColumns[t] = mListAdapter.getFiller();
				} else {
					final CamuMediaItem item = mMediaPool.get(0);
					// Clears any thumbnail left from an earlier load so the updater decodes it for
					// this row.
					item.mThumb = null;

					listRow.mColumns[t] = item;
					mMediaPool.remove(0);
				}
			}
		}

		return listRow;
	}

	/** Helper. */
	private String formatTime(long time) {
		return mDateFormat.format(new Date(time));
	}

	/**
	 * Helper to schedule a notifyDataSetChanged() callback. The
	 * parameter specifies whether to run the GC (collector) after
	 * the notification.
	 *
	 * @param maybeGC Whether or not to run the collector.
	 */
	private synchronized void delayedListUpdate(boolean maybeGC) {
		// Only one pending notify is posted at a time; mNotifyListChange clears the flag once it
		// has run on the UI thread.
		if (!mDelayedUpdatePending) {
			this.postDelayed(mNotifyListChange, 150);
			mDelayedUpdatePending = true;

			if (maybeGC) {
				System.gc();
			}
		}
	}

	/**
	 * Returns an updater for a given row. It can construct a new instance or
	 * recycle a previously created one.
	 * @param row A row of media items
	 * @return The row updater object.
	 */
	private ThumbUpdater getUpdater(CamuRollRow row) {
		// Updaters are reused last-in first-out; a new one is made only when the pool is empty.
		synchronized (mAvailableUpdaters) {
			int idx = mAvailableUpdaters.size() - 1;

			if (idx < 0) {
				return new ThumbUpdater(row);
			}
			else {
				ThumbUpdater updater = mAvailableUpdaters.get(idx);
				mAvailableUpdaters.remove(idx);
				updater.setRow(row);

				return updater;
			}
		}
	}

	/**
	 * Recalculates the sizes.
	 */
	private void recalcCells() {
		Bitmap[] placeHolderBmps = new Bitmap[2];
		Point screenSize = CamuImageUtils.getRealScreenSize((Activity)(getContext()));
		final Rect[] checkMarkPos = new Rect[2];
		final Rect[] videoIconPos = new Rect[2];
		// In landscape the y size is used as the width, so getRealScreenSize is taken to report
		// portrait axes.
		final int width = mLandscapeMode
				? screenSize.y : screenSize.x;

		// limit columns to the 3..6 range
		mMaxColumns = (int)Math.ceil(CamuUIHelpers
			.pixelsToDip(getContext(), width) / 160.0F);

		if (mMaxColumns < 3) {
			mMaxColumns = 3;
		}

		if (mMaxColumns > 6) {
			mMaxColumns = 6;
		}

		float margin = 0.0F;

		// Only grids wider than 3 columns subtract the 3 dip gap from each cell.
		if (mMaxColumns > 3) {
			margin = CamuUIHelpers.dipToPixels(getContext(), 3.0F);
		}

		mCellSizes[0] = (int)(width / mMaxColumns - margin);
		mCellSizes[1] = (int)(width / mMaxColumns - margin);
		float refCellSize = mCellSizes[1];

		// Overlay positions scale with the cell: the check mark is 20% of the cell, inset 10% from
		// the top-right; the video icon is 15%, inset 7.5% from the bottom-left.
		int xp = (int)(refCellSize * 0.1F),
		    yp = xp;
		int markSize = (int)(refCellSize * 0.2F);
		int vxp = (int)(refCellSize * 0.075F),
				vyp = vxp;
		int videoIconSize = (int)(refCellSize * 0.15F);

		for (int i = 0; i < 2; ++i) {
			final int cellSize = mCellSizes[i];
			placeHolderBmps[i] = Bitmap.createBitmap(
				cellSize, cellSize, Bitmap.Config.ARGB_8888);
			placeHolderBmps[i].eraseColor(0xFF202020);

			checkMarkPos[i] = new Rect();
			checkMarkPos[i].left = cellSize - xp - markSize;
			checkMarkPos[i].top = yp;
			checkMarkPos[i].right = cellSize - xp;
			checkMarkPos[i].bottom = yp + markSize;

			videoIconPos[i] = new Rect();
			videoIconPos[i].left = vxp;
			videoIconPos[i].top = cellSize - videoIconSize - vyp;
			videoIconPos[i].right = vxp + videoIconSize;
			videoIconPos[i].bottom = cellSize - vyp;
		}

		mListAdapter.setDecoration(placeHolderBmps,
				checkMarkPos,
				mVideoOverlayIcon,
				videoIconPos);
	}

	/** Initializes variables and inflates the layout */
	protected void initComponent(Context ctx) {
		LayoutInflater.from(ctx).inflate(R.layout.camuroll_view, this, true);

		mMedias = new CamuMediaStore(ctx);
		mVideoOverlayIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.vidthumb);

		mListAdapter = new CamuRollViewAdapter(ctx, mOnImageClick,
			new ArrayList<CamuRollRow>());

		// recalcCells needs mListAdapter already built, since it hands it the decorations.
		recalcCells();

		mNoMediaView = (LinearLayout)findViewById(R.id.crn_root);
		mListView = (CamuRollCustomListView)findViewById(R.id.crv_listView);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(mOnScrollListener);

		mMedias.setChanged(false);
		updateMediaCount();
	}

	/**
	 * Getter for the ListView.
	 */
	public CamuRollCustomListView getListView() {
		return mListView;
	}

	/**
	 * Helper to load a row of thumbnails.
	 * @param rowIdx
	 */
	private void submitRowUpdate(int rowIdx) {
		// Indexes outside the adapter are ignored, so callers may pass preload ranges that run
		// past either end.
		if (rowIdx < 0 || rowIdx >= mListAdapter.getCount())
			return;

		final CamuRollRow row = mListAdapter.getItem(rowIdx);

		// Rows already loading (1) or loaded (2) are not submitted again; the state is set before
		// submit so a second scroll event cannot queue the same row twice.
		if (row.mThumbState == CamuRollRow.HAS_THUMB ||
			row.mThumbState == CamuRollRow.LOAD_THUMB || row.mIsDivider) {
			return;
		}

		row.mThumbState = CamuRollRow.LOAD_THUMB;
		mThreadPool.submit(getUpdater(row));
	}

	/**
	 * Returns the media count as represented by the cursor.
	 * @return Item count.
	 */
	public int getMediaCount() {
		return mMediaCount;
	}

	/**
	 * Refreshes the media counter and applies UI changes if needed.
	 *
	 */
	private void updateMediaCount() {
		mMediaCount = mMedias.getCount();

		if (mMediaCount <= 0) {
			mListView.setVisibility(View.GONE);
			mNoMediaView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mNoMediaView.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the view if the media store has changed.
	 */
	public void onResume() {
		if (CamuMediaStore.hasChanged()) {
			refreshAll();
		}
	}

	/** Deletes the selected items. */
	public void deleteSelectedItems()
	{
		// The store reloads only after all removals, via refreshAll.
		for (CamuMediaItem item : mSelectedItems) {
			mMedias.removeMedia(getContext(), item.mFilename);
		}

		refreshAll();
	}

	/** Thumbnail click handler */
	private OnClickListener mOnImageClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// A tap outside the check mark opens the item through onMediaLongClicked; only a
				// check-mark tap toggles selection.
				if (!mEnableMultiSelect ||
					!((CamuRollThumb)v).isCheckmarkPressed()) {
					mListener.onMediaLongClicked((CamuMediaItem)v.getTag());
				}
				else {
					CamuMediaItem item = (CamuMediaItem)v.getTag();

					// Items without a decoded thumbnail cannot be toggled.
					if (item != null && item.mThumb != null) {
						item.setSelected(!item.isSelected());

						if (item.isSelected()) {
							mSelectedItems.add(item);
						} else {
							mSelectedItems.remove(item);
						}

						mListener.onMediaClicked(item);
						mListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/** Loads rows and thumbnails while scrolling */
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			final int lastInScreen = firstVisibleItem + visibleItemCount;
			CamuRollRow appendedRow;
			int addedRows;

			// Work only runs when the last visible index changes, so repeated callbacks at the
			// same position are skipped.
			if (lastInScreen != mPrevLastInScreen) {
				mPrevLastInScreen = lastInScreen;

				// When the visible window nears the end, up to 3 rows are appended per scroll
				// event to keep the list ahead of the user.
				if (lastInScreen >= totalItemCount - 2) {
					// limitate row additions to 3 at once
					addedRows = 0;

					while (true) {
						appendedRow = loadRow();

						if (appendedRow == null) {
							break;
						}

						mListAdapter.add(appendedRow);

						if (++addedRows > 2) {
							break;
						}
					}

					if (addedRows > 0) {
						delayedListUpdate(false /*maybeGC*/);
					}
				}

				int t;
				final int totCount = mListAdapter.getCount();

				if (mPrevFirstRow != firstVisibleItem && totCount > 0) {
					// A new first row is reached so update the hints.
					final CamuRollRow r = mListAdapter.getItem(firstVisibleItem);

					if (r != null && mListener != null && r.mColumns != null) {
						mListener.onMediaScrolled(r.mColumns[0]);
					}

					mPrevFirstRow = firstVisibleItem;
				}

				// Rows more than mMaxKeptRows outside the screen lose their thumbnails; only a
				// band of two rows on each side is freed per event, relying on scrolling to sweep
				// the rest.
				final int topPos = firstVisibleItem - mMaxKeptRows;
				final int bottomPos = lastInScreen + mMaxKeptRows;

				if (topPos > 0) {
					for (t = topPos - 2; t < topPos; ++t) {
						if (t >= 0) {
							mListAdapter.getItem(t).recycleThumbs();
						}
					}
				}

				if (bottomPos < totCount) {
					for (t = bottomPos; t < bottomPos + 2; ++t) {
						if (t < totCount) {
							mListAdapter.getItem(t).recycleThumbs();
						}
					}
				}

				// Thumbnails load for the visible rows plus mMaxPreloadRows below, then
				// mMaxPreloadRows above.
				for (t = firstVisibleItem; t < lastInScreen + mMaxPreloadRows; ++t) {
					submitRowUpdate(t);
				}

				for (t = firstVisibleItem - 1; t >= firstVisibleItem - mMaxPreloadRows; --t) {
					submitRowUpdate(t);
				}
			}
		}
	};
}
