/*
 * Binds a list of CamuRollRow objects to list rows that are either divider rows with two text
 * labels or rows of three to six CamuRollThumb image cells. getView reuses a row view only when
 * its ViewHolder matches the new row's cell count and first-row flag; otherwise it inflates the
 * matching layout and sizes each cell from the placeholder bitmap. setDecoration must supply the
 * placeholder, checkmark and video-icon data before any image row is bound, because getView
 * indexes those arrays with 0 for the first row and 1 for every other row. Each cell is tagged
 * with its media item so the shared click listener can find it, and setSelected walks the same
 * rows by a flat cell index.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CamuRollViewAdapter extends ArrayAdapter<CamuRollRow>
{
	/**
	 * This is the same list object handed to the ArrayAdapter superclass, so changes made through
	 * it are what the base adapter counts and returns.
	 */
	private ArrayList<CamuRollRow> mData;
	/**
	 * Index 0 serves the first row and index 1 every other row. The bitmap sets both the cell size
	 * and the image shown for media that has a filename but no thumbnail yet; mCheckMarkPos and
	 * mVideoIconPos use the same indexing.
	 */
	private Bitmap[] mPlaceholderBmps;
	private Rect[] mCheckMarkPos;
	private Paint mCheckMarkPaint;
	private Bitmap mVideoIcon;
	private Rect[] mVideoIconPos;
	private Bitmap mUnselectedBmp;
	private Bitmap mSelectedBmp;
	private View.OnClickListener mOnImageClick;
	private LayoutInflater mInflater;
	private CamuMediaStore.CamuMediaItem mFillerItem;


	public void setDecoration(Bitmap[] placeHolderBmp, Rect[] checkMarkPos, Bitmap videoIcon, Rect[] videoIconPos)
	{
		mPlaceholderBmps = placeHolderBmp;
		mCheckMarkPos    = checkMarkPos;
		mVideoIcon       = videoIcon;
		mVideoIconPos    = videoIconPos;
	}


	/**
	 * context must be an Activity, because its layout inflater is taken through a cast.
	 */
	public CamuRollViewAdapter(Context context, View.OnClickListener onImageClick, ArrayList<CamuRollRow> data)
	{
		super(context, R.layout.camuroll_row_3, data);

		mData = data;

		mOnImageClick = onImageClick;

		mUnselectedBmp = BitmapFactory.decodeResource(CamuApp.getAppContext().getResources(), R.drawable.photo_checkbox);
		mSelectedBmp   = BitmapFactory.decodeResource(CamuApp.getAppContext().getResources(), R.drawable.photo_checked);
		mCheckMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mInflater = ((Activity)context).getLayoutInflater();

		// The filler has a cursor at position -1, no flags, no filename and no thumbnail. Bound
		// into a cell it shows an empty, unselectable image, because getView draws the placeholder
		// only when a filename is set.
		mFillerItem = new CamuMediaStore.CamuMediaItem();
		mFillerItem.mPos   = new CamuMediaStore.CamuMediaStoreCursor(null, -1, -1, 0);		// this is a fake cursor with invalid position
		mFillerItem.mFlags = 0;		// no flags
		mFillerItem.mFilename = null;
		mFillerItem.mThumb = null;
	}


	public CamuMediaStore.CamuMediaItem getFiller()
	{
		return mFillerItem;
	}


	public void updateData(ArrayList<CamuRollRow> data)
	{
		mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}

	
	/**
	 * idx counts image cells row by row across non-divider rows, with every slot of mColumns
	 * counted. Example: for rows of 3 and 4 cells, idx 5 passes cnt 0 to 2 in the first row and
	 * matches the third cell (t = 2) of the second. Returns null when idx is past the last cell.
	 * Only the item is marked; no notifyDataSetChanged is issued here.
	 */
	public CamuMediaStore.CamuMediaItem setSelected(int idx, boolean set)
	{
		int cnt = 0;

		for (int i = 0; i < mData.size(); i++)
		{
			CamuRollRow imgItem = mData.get(i);

			if (!imgItem.mIsDivider && imgItem.mColumns != null)
			{
				for (int t = 0; t < imgItem.mColumns.length; t++)
				{
					if (cnt == idx)
					{
						imgItem.mColumns[t].setSelected(set);
						return imgItem.mColumns[t];
					}
					cnt++;
				}
			}
		}
		
		return null;
	}


	/**
	 * Cached in each row view's tag. mNumColumns stays 0 for divider views, which keeps a divider
	 * view from passing the reuse check for an image row, and the reverse.
	 */
	static class ViewHolder
	{
		public int mNumColumns;
		public boolean mIsFirst;
		public CamuRollThumb[] mImages;
		public TextView mLeftText;
		public TextView mRightText;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row             = convertView;
		ViewHolder holder    = null;
		CamuRollRow item     = mData.get(position);
		CamuMediaStore.CamuMediaItem[] columns = item.mColumns;


		if (row != null)
		{
			holder = (ViewHolder)row.getTag();

			// Divider items, whose mColumns is null, count as 0 columns here.
			int columnCount = (columns != null ? columns.length : 0);

			if (holder.mNumColumns != columnCount || holder.mIsFirst != item.mIsFirstRow)
			{
				// different number of columns or row kind: layout file changed
				row    = null;
			}

		}

		if (item.mIsDivider)
		{
			if (row == null)
			{
				holder = new ViewHolder();
				row = mInflater.inflate(R.layout.camuroll_row_div, parent, false);
				holder.mLeftText = (TextView)row.findViewById(R.id.crr_leftText);
				holder.mRightText = (TextView)row.findViewById(R.id.crr_rightText);
				row.setTag(holder);	// tag handler to view for quick access
			}

			holder.mLeftText.setText(item.mLeftText);
			holder.mRightText.setText(item.mRightText);
		}

		else
		{
			int numColumns = columns.length;

			if (row == null)
			{
				// row layout not inflated yet: do it now

				holder              = new ViewHolder();
				holder.mNumColumns  = numColumns;
				holder.mIsFirst     = item.mIsFirstRow;
				holder.mImages      = new CamuRollThumb[numColumns];


				// Counts other than 3, 4 or 5 fall to the six-image layout, which fills six slots
				// of mImages.
				if (numColumns == 3)
				{
					row = mInflater.inflate(R.layout.camuroll_row_3, parent, false);
					holder.mImages[0] = (CamuRollThumb)row.findViewById(R.id.cr3_image1);
					holder.mImages[1] = (CamuRollThumb)row.findViewById(R.id.cr3_image2);
					holder.mImages[2] = (CamuRollThumb)row.findViewById(R.id.cr3_image3);
				}

				else if (numColumns == 4)
				{
					row = mInflater.inflate(R.layout.camuroll_row_4, parent, false);
					holder.mImages[0] = (CamuRollThumb)row.findViewById(R.id.cr4_image1);
					holder.mImages[1] = (CamuRollThumb)row.findViewById(R.id.cr4_image2);
					holder.mImages[2] = (CamuRollThumb)row.findViewById(R.id.cr4_image3);
					holder.mImages[3] = (CamuRollThumb)row.findViewById(R.id.cr4_image4);
				}

				else if (numColumns == 5)
				{
					row = mInflater.inflate(R.layout.camuroll_row_5, parent, false);
					holder.mImages[0] = (CamuRollThumb)row.findViewById(R.id.cr5_image1);
					holder.mImages[1] = (CamuRollThumb)row.findViewById(R.id.cr5_image2);
					holder.mImages[2] = (CamuRollThumb)row.findViewById(R.id.cr5_image3);
					holder.mImages[3] = (CamuRollThumb)row.findViewById(R.id.cr5_image4);
					holder.mImages[4] = (CamuRollThumb)row.findViewById(R.id.cr5_image5);
				}

				else
				{
					row = mInflater.inflate(R.layout.camuroll_row_6, parent, false);
					holder.mImages[0] = (CamuRollThumb)row.findViewById(R.id.cr6_image1);
					holder.mImages[1] = (CamuRollThumb)row.findViewById(R.id.cr6_image2);
					holder.mImages[2] = (CamuRollThumb)row.findViewById(R.id.cr6_image3);
					holder.mImages[3] = (CamuRollThumb)row.findViewById(R.id.cr6_image4);
					holder.mImages[4] = (CamuRollThumb)row.findViewById(R.id.cr6_image5);
					holder.mImages[5] = (CamuRollThumb)row.findViewById(R.id.cr6_image6);
				}


				// Sizes are set only when a view is inflated. A reused view keeps them, which
				// holds because reuse requires the same mIsFirst.
				for (int i = 0; i < numColumns; i++)
				{
					if (holder.mImages[i] != null)
					{
						ViewGroup.LayoutParams params = holder.mImages[i].getLayoutParams();
						// size each thumbnail view like the placeholder bitmap
						params.width  = mPlaceholderBmps[(holder.mIsFirst ? 0 : 1)].getWidth();
						params.height = mPlaceholderBmps[(holder.mIsFirst ? 0 : 1)].getHeight();
					}
				}
			}
			
			// Checkmark decoration and the click listener are reapplied on every bind, whether the
			// view is new or reused.
			for (int i = 0; i < numColumns; i++)
			{
				CamuRollThumb iview = holder.mImages[i];
				if (iview != null)
				{
					iview.setCheckmark(mSelectedBmp, mUnselectedBmp,  (item.mIsFirstRow ? mCheckMarkPos[0] : mCheckMarkPos[1]), mCheckMarkPaint);					
					iview.setOnClickListener(mOnImageClick);
				}
			}

			row.setTag(holder);	// tag handler to view for quick access
			
			for (int i = 0; i < holder.mNumColumns; i++)
			{
				CamuRollThumb iview = holder.mImages[i];
				if (iview != null)
				{
					CamuMediaStore.CamuMediaItem mediaItem = columns[i];

					// The click listener reads the media item back from this tag.
					iview.setTag(mediaItem);	// tag media item on the view

					if (mediaItem == null)
					{
						// no item in this place
						iview.updateDrawable(null);
					}

					else
					{
						// ok, there's an image in this place: use or invalidate the current drawable
						if (mediaItem.isVideo())
						{
							iview.setVideoIcon(mVideoIcon, mVideoIconPos[(holder.mIsFirst ? 0 : 1)]);
						}
						else
						{
							iview.setVideoIcon(null, null);
						}

						Bitmap thumb = null;
						// With no thumbnail the cell cannot be selected. It shows the placeholder
						// if the item has a filename and stays empty otherwise, as for the filler
						// item.
						if (mediaItem.mThumb == null)
						{
							iview.setSelectable(false);
							if (mediaItem.mFilename != null) thumb = mPlaceholderBmps[(holder.mIsFirst ? 0 : 1)];
						}
						else
						{
							iview.setSelectable(true);
							thumb = mediaItem.mThumb;
						}

						iview.updateDrawable(thumb);
						iview.setOrientation(mediaItem.mOrientation);

						iview.setSelected(mediaItem.isSelected());	// true or false
					}
				}
			}
		}

		return row;
	}
}
