/*
 * Holds one row of the roll list: either a date divider with left and right texts, or a media row
 * of up to six items together with the load state of their thumbnails.
 */
package com.rensazo.camu;

public class CamuRollRow {
	public long mTimeStamp;

	public boolean mIsFirstRow;

	// Date row params
	public boolean mIsDivider;
	public String mLeftText;
	public String mRightText;

	// Medias row params
	public CamuMediaStore.CamuMediaItem mColumns[];
	/**
	 * Holds one of NO_THUMB, LOAD_THUMB or HAS_THUMB.
	 */
	public int mThumbState;

	static public final int NO_THUMB = 0;
	static public final int LOAD_THUMB = 1;
	static public final int HAS_THUMB = 2;

	public CamuRollRow(long timeStamp) {
		mIsDivider = false;
		// Six slots, with unused columns left null.
		mColumns = new CamuMediaStore.CamuMediaItem[6];
		mTimeStamp = timeStamp;
		mThumbState = NO_THUMB;
	}

	public CamuRollRow(long timeStamp, String leftText, String rightText) {
		mIsDivider = true;
		mLeftText = leftText;
		mRightText = rightText;
		mTimeStamp = timeStamp;
		mThumbState = NO_THUMB;
	}

	public void recycleThumbs() {
		// Dividers are skipped because their mColumns is never allocated. Media rows recycle and
		// drop each bitmap, then return to NO_THUMB so the thumbnails are loaded again.
		if (!mIsDivider) {
			for (CamuMediaStore.CamuMediaItem item : mColumns) {
				if (item != null && item.mThumb != null) {
					item.mThumb.recycle();
					item.mThumb = null;
				}
			}
			mThumbState = NO_THUMB;
		}
	}
}
