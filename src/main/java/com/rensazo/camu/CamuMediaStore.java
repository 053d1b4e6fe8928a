/*
 * Presents the images and videos of one MediaStore bucket (album) as a single newest-first
 * sequence, and provides static helpers that save, register and remove media. Two cursors, one
 * over image rows and one over video rows, are each sorted by date added, newest first. They are
 * merged by comparing the dates of their current rows, and the absolute position is the sum of
 * both cursor positions. CamuMediaStoreCursor snapshots the bucket and both positions, so a store
 * can be rebuilt at the same place, including across a Parcel. The write and remove helpers set a
 * static changed flag that other code can poll.
 */
package com.rensazo.camu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CamuMediaStore 
{
    private static final String TAG = "CamuMediaStore";

    /**
     * Snapshot of a merged position: the bucket name, the image and video cursor positions, and
     * their sum. The Parcel layout is bucket, image, video, absolute.
     */
    public static class CamuMediaStoreCursor implements Parcelable
    {
        public static final Parcelable.Creator<CamuMediaStoreCursor> CREATOR = new Parcelable.Creator<CamuMediaStoreCursor>() {
            public CamuMediaStoreCursor createFromParcel(Parcel in) {
                return new CamuMediaStoreCursor(in);
            }

            public CamuMediaStoreCursor[] newArray(int size) {
                return new CamuMediaStoreCursor[size];
            }
        };

        /**
         * The order is image, video, absolute. getPosition passes the sum of the first two as the
         * absolute value.
         */
        public CamuMediaStoreCursor(String bucket,int iPos,int vPos,int aPos)
        {
            mImagePos = iPos;
            mVideoPos = vPos;
            mAbsolutePos = aPos;
            mBucket = bucket;
        }

        public String getBucket()
        {
            return mBucket;
        }
        
        public int getVideoPos()
        {
            return mVideoPos;
        }
        
        public int getImagePos()
        {
            return mImagePos;
        }

        public int getAbsolutePos()
        {
            return mAbsolutePos;
        }

        private int mImagePos;
        private int mVideoPos;
        private int mAbsolutePos;
        private String mBucket;

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Reordering either
         * method breaks the round trip.
         */
        private CamuMediaStoreCursor(Parcel in) 
        {
            mBucket = in.readString();
            mImagePos = in.readInt();
            mVideoPos = in.readInt();
            mAbsolutePos = in.readInt();
        }

        public int describeContents() 
        {
            return 0;
        }
        
        public void writeToParcel(Parcel out, int flags) 
        {
            out.writeString(mBucket);
            out.writeInt(mImagePos);
            out.writeInt(mVideoPos);
            out.writeInt(mAbsolutePos);
        }
    }
    
    /**
     * One image or video row. The package-private fields are filled by getImage or getVideo.
     * mFlags is a bitmask of the two constants below.
     */
    public static class CamuMediaItem
    {
        /**
         * The two flags are distinct bits, so both can be set at once: a selected video has mFlags
         * 3.
         */
        public static final int MEDIA_SELECTED = 1;
        public static final int MEDIA_IS_VIDEO = 2;
        
        /**
         * The MediaStore _ID of the row, used to look up the stored thumbnail.
         */
        long mMediaId;
        /**
         * Position snapshot taken while the row was current, before the merge advanced past it.
         */
        CamuMediaStoreCursor mPos;
        int mFlags;
        /**
         * Milliseconds, derived from date_added seconds times 1000.
         */
        long mTimeStamp;
        String mFilename;
        Bitmap mThumb;
        int mOrientation;
        
        public CamuMediaItem() { }
        
        public CamuMediaItem(String filename,boolean isVideo) 
        {
            mFilename = filename; 
            mFlags = isVideo ? MEDIA_IS_VIDEO : 0;
        }
        
        /**
         * Changes only the MEDIA_SELECTED bit and keeps the video bit. For example, flags 3 with
         * false gives 2.
         */
        public void setSelected(boolean selected)
        {
            if (selected)
                mFlags |= MEDIA_SELECTED;
            else
                mFlags &= ~MEDIA_SELECTED;
        }
        
        public boolean isSelected()
        {
            return (mFlags & MEDIA_SELECTED) != 0;
        }
        
        public boolean isVideo()
        {
            return (mFlags & MEDIA_IS_VIDEO) != 0;
        }
        
        /**
         * Only videos first ask MediaStore for a stored thumbnail: a size above 128 selects
         * MINI_KIND, otherwise MICRO_KIND. If none is found, a video gets a frame extracted from
         * its file at MINI_KIND regardless of size, and an image is decoded from its file at the
         * requested size. Returns null if no thumbnail can be produced or decoding throws
         * IOException.
         */
        public Bitmap generateThumbnail(int size,BitmapFactory.Options opts)
        {
            try 
            {
                Bitmap tn = null;
                
                if (isVideo())
                    tn = readThumbnail(CamuApp.getAppContext(), size > 128, opts);
                
                if (tn == null)
                {
                    if (isVideo())
                        tn = ThumbnailUtils.createVideoThumbnail(mFilename, MediaStore.Images.Thumbnails.MINI_KIND);
                    else
                        tn = CamuImageUtils.decodeFile(new File(mFilename),size, opts);
                }
                
                return tn;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }     
            
            return null;
        }
        
        /**
         * Picks the video or image thumbnail table from isVideo. Large selects MINI_KIND,
         * otherwise MICRO_KIND, both keyed by mMediaId.
         */
        private Bitmap readThumbnail(Context context, boolean large,BitmapFactory.Options opts)
        {
            return isVideo() ? MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), 
                                                                        mMediaId,
                                                                        large ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND,
                                                                        opts) 
                             : MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), 
                                                                         mMediaId, 
                                                                         large ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND,
                                                                         opts);
        }
    }
    
    /**
     * Name of the bucket used when none is given, and of the folder under DCIM where new files are
     * written. CAMU_MEDIA_PATH holds the same string.
     */
    public static final String CAMU_DEFAULT_BUCKET = "Camu";
    public static final String CAMU_VIDEO_MIME = "video/mp4";
    public static final String CAMU_IMAGE_MIME = "image/jpeg";
    public static final String CAMU_MEDIA_PATH = CAMU_DEFAULT_BUCKET;
    private static final String CAMU_MEDIASTORE_TAG = "Camu";
    
    /**
     * Bucket display name that filters both queries unless mShowAll is set.
     */
    private String mActiveBucket;
    /**
     * Column indexes are cached by init after each query. They are valid only for the cursors that
     * init created.
     */
    private int mImageIdIdx;
    private int mVideoIdIdx;
    private int mImageOrientationIdx;
    
    /**
     * Each cursor rests on the next row not yet consumed by the merge. The sum of their positions
     * is the absolute position.
     */
    private Cursor mImageCursor;
    private Cursor mVideoCursor;
    private int mImageFilenameIdx;
    private int mImageDateIdx;
    private int mVideoFilenameIdx;
    private int mVideoDateIdx;
    /**
     * The constructors set this false. When it is true, init adds no bucket filter and queries
     * every bucket.
     */
    private boolean mShowAll;
    
	/**
	 * Static, so it is shared by every instance. The store and remove helpers set it true, and
	 * setChanged(false) clears it.
	 */
	private static boolean mHasChanged;

	/**
	 * Keeps a cursor open on a content URI and registers a ContentObserver on it. Change
	 * notifications are forwarded to the listener until stop is called.
	 */
	public static class MediaStoreChangeObserver 
	{
	    public interface OnChangeListener
	    {
	        public void onChange();
	    }
	    
		private final Cursor mCursor;
		private final ContentObserver mObserver;
		/**
		 * Cleared by stop, so a notification still delivered after unregistering is dropped.
		 */
		private boolean mRunning = true;
		
		private class ObserverWithListener extends ContentObserver
	    {
            private final OnChangeListener mListener;
	        
            public ObserverWithListener(OnChangeListener listener)
            {
                // A Handler created with no arguments binds to the looper of the constructing
                // thread. onChange runs on that thread, so it needs a Looper.
                super(new Handler());
                mListener = listener;
            }
            
            @Override
            public void onChange(boolean selfChange) 
            {
                if (mRunning)
                    mListener.onChange();
            }
	    }

		public MediaStoreChangeObserver(Cursor c,OnChangeListener listener) 
		{
			mCursor     = c;
			mObserver   = new ObserverWithListener(listener);
			mCursor.registerContentObserver(mObserver);
		}

		/**
		 * Queries every column of the URI. An observer is returned only when at least one row
		 * exists. An empty result closes the cursor and returns null. The caller must call stop to
		 * release the cursor.
		 */
		public static MediaStoreChangeObserver getInstance(ContentResolver cr,Uri content,OnChangeListener listener) 
		{
			Cursor c = cr.query(content, new String[] {"*"}, null, null, null);
			
			if (c.moveToFirst()) 
			    return new MediaStoreChangeObserver(c,listener);
			
			c.close();
			return null;
		}


		/**
		 * Unregisters before closing the cursor the observer is attached to.
		 */
		public void stop() 
		{
			mCursor.unregisterContentObserver(mObserver);
			mCursor.close();
			mRunning = false;
		}
	}

    public static void setChanged(boolean changed)
    {
        mHasChanged = changed;
    }
    
    public static boolean hasChanged()
    {
        return mHasChanged;
    }

    /**
     * Both cursors start at row 0 after init, so each position counts the rows consumed from that
     * stream. After 3 images and 2 videos have been merged, this returns 5.
     */
    public int getAbsolutePosition()
    {
        return mImageCursor.getPosition() + mVideoCursor.getPosition();
    }
    
    public CamuMediaStoreCursor getPosition()
    {
        return new CamuMediaStoreCursor(mActiveBucket,mImageCursor.getPosition(),mVideoCursor.getPosition(),getAbsolutePosition());
    }
    
    /**
     * Returns 0 when either cursor is null, for example when a query returned null.
     */
    public int getCount()
    {
        return mVideoCursor != null && mImageCursor != null ? mVideoCursor.getCount() + mImageCursor.getCount() : 0;
    }

    /**
     * True while at least one cursor sits on a valid row.
     */
    public boolean hasMore()
    {
        return mVideoCursor != null && mImageCursor != null &&
               ((!mVideoCursor.isBeforeFirst() && !mVideoCursor.isAfterLast()) ||
                 (!mImageCursor.isBeforeFirst() &&  !mImageCursor.isAfterLast()));
    }

    // Merges images and videos, newest first, into the container.
    public void getItems(ArrayList<CamuMediaItem> container,int max)
    {
        // Holds the date of each cursor's current row. A date is read once and cleared when its
        // row is consumed.
        Date vDate = null;
        Date iDate = null;

        // Each pass appends the newer of the two current rows. Because after() is strict, equal
        // dates take the video first: an image and a video both at 100 s yield the video. A max of
        // 0 adds nothing.
        for (int i=0;i<max;i++)
        {
            if (vDate == null && !mVideoCursor.isAfterLast())
                vDate = getVideoDate();
            
            if (iDate == null && !mImageCursor.isAfterLast())
                iDate = getImageDate();
            
            // Both null means neither cursor has a row left, so fewer than max items may be added.
            if (iDate == null && vDate == null)
                break;
            
            if (vDate == null)
            {
                container.add(getImage(iDate));
                iDate = null;
                mImageCursor.moveToNext();
            }
            else if (iDate == null)
            {
                container.add(getVideo(vDate));   
                vDate = null;
                mVideoCursor.moveToNext();
            }
            else if (iDate.after(vDate))
            {
                container.add(getImage(iDate));
                iDate = null;
                mImageCursor.moveToNext();
            }
            else
            {
                container.add(getVideo(vDate));   
                vDate = null;
                mVideoCursor.moveToNext();
            }
        }
    }
    
    /**
     * Allocates a list with capacity max and fills it through the merge above.
     */
    public ArrayList<CamuMediaItem> getItems(int max)
    {
        ArrayList<CamuMediaItem> items = new ArrayList<CamuMediaItem>(max);
        getItems(items,max);
        return items;
    }
    
    public void moveToFirst()
    {
        mVideoCursor.moveToFirst();
        mImageCursor.moveToFirst();
    }
    
    /**
     * Puts each cursor on its own last row. With 4 images and 3 videos the absolute position
     * becomes 3 + 2 = 5.
     */
    public void moveToLast()
    {
        mVideoCursor.moveToLast();
        mImageCursor.moveToLast();
    }
    
    /**
     * Clamps at both ends. Otherwise it rewinds and replays the merge pos times without building
     * items. Example: images at 300 s and 100 s and a video at 200 s, with pos 2: the first step
     * takes the image at 300 and the second takes the video at 200. That leaves both positions at
     * 1 and returns 2.
     */
    public int seek(int pos)
    {
        int pAbs = getAbsolutePosition();
        int diff = pos - pAbs;
        
        // This check runs first, so an empty store (count 0) with pos 0 goes to moveToFirst rather
        // than moveToLast.
        if (pos <= 0)
            moveToFirst();
        else if (pos >= getCount())
            moveToLast();
        else if (diff != 0)
        {
            // The replay starts from the first rows because the two positions alone do not say
            // which stream to step back.
            moveToFirst();
            
            Date vDate = null;
            Date iDate = null;
            
            for (int i=0;i<pos;i++)
            {
                if (vDate == null && !mVideoCursor.isAfterLast())
                    vDate = getVideoDate();
                
                if (iDate == null && !mImageCursor.isAfterLast())
                    iDate = getImageDate();
                
                if (iDate == null && vDate == null)
                    break;
                
                // Uses the same tie rule as getItems: equal dates consume the video, so seek and
                // getItems visit rows in the same order.
                if (vDate == null || (iDate != null && iDate.after(vDate)))
                {
                    iDate = null;
                    mImageCursor.moveToNext();
                }
                else
                {
                    vDate = null;
                    mVideoCursor.moveToNext();
                }
            }
        } 
        
        return getAbsolutePosition();
    }

    /**
     * Reads the current image row. getPosition is taken before the caller advances the cursor, so
     * mPos is this item's own place. Image flags start at 0.
     */
    private CamuMediaItem getImage(Date itemDate)
    {
        CamuMediaItem item = new CamuMediaItem();
        
        item.mFlags         = 0;
        item.mPos           = getPosition();
        item.mThumb         = null;
        item.mFilename      = mImageCursor.getString(mImageFilenameIdx);
        item.mMediaId       = mImageCursor.getLong(mImageIdIdx);
        item.mTimeStamp     = itemDate.getTime();
        item.mOrientation   = mImageCursor.getInt(mImageOrientationIdx);
        
        return item;
    }
    
    /**
     * Videos carry only the video flag, and their orientation is always 0.
     */
    private CamuMediaItem getVideo(Date itemDate)
    {
        CamuMediaItem item = new CamuMediaItem();
        
        item.mFlags         = CamuMediaItem.MEDIA_IS_VIDEO;
        item.mPos           = getPosition();
        item.mThumb         = null;
        item.mFilename      = mVideoCursor.getString(mVideoFilenameIdx);
        item.mMediaId       = mVideoCursor.getLong(mVideoIdIdx);
        item.mTimeStamp     = itemDate.getTime();
        item.mOrientation   = 0;
        
        return item;
    }

    /**
     * Returns the row the merge would take next without moving either cursor. Returns null when
     * both cursors are before their first row or past their last row.
     */
    public CamuMediaItem getCurrent()
    {
        Date vDate = null;
        Date iDate = null;
        
        if (!mVideoCursor.isBeforeFirst() && !mVideoCursor.isAfterLast())
            vDate = getVideoDate();
        
        if (!mImageCursor.isBeforeFirst() && !mImageCursor.isAfterLast())
            iDate = getImageDate();
        
        if (iDate == null && vDate == null)
            return null;
        else if  (vDate == null)
            return getImage(iDate);
        else if  (iDate == null)
            return getVideo(vDate);
        else if  (iDate.after(vDate))
            return getImage(iDate);
        else
            return getVideo(vDate);
    }
    
    /**
     * Steps by seeking to the absolute position plus one. Because seek replays from the first
     * rows, each step costs time proportional to the position.
     */
    public CamuMediaItem getNext()
    {
        seek(getAbsolutePosition()+1);
        return getCurrent();
    }

    /**
     * Seeking to -1 clamps to the first rows, so calling this at the start returns the first item
     * again.
     */
    public CamuMediaItem getPrev()
    {
        seek(getAbsolutePosition()-1);
        return getCurrent();
    }
    
    public String getActiveBucket()
    {
        return mActiveBucket;
    }
    
    /**
     * Reruns the queries for the new bucket. The old cursors are closed and both positions reset
     * to the first row.
     */
    public void setActiveBucket(Context context,String bucket)
    {
        init(context,bucket);
    }
    
    public CamuMediaStore(Context context) 
    {
        mShowAll = false;
        mVideoCursor = null;
        mImageCursor = null;
        init(context,null);
    }

    /**
     * init leaves each non-empty cursor at row 0. move is relative, so moving by the saved offsets
     * lands on the saved positions: a saved image position of 3 goes from 0 to 3.
     */
    public CamuMediaStore(Context context,CamuMediaStoreCursor pos) 
    {
        mShowAll = false;
        mVideoCursor = null;
        mImageCursor = null;

        init(context,pos.getBucket());
        
        mImageCursor.move(pos.getImagePos());
        mVideoCursor.move(pos.getVideoPos());
    }
    
    /**
     * Closes and replaces both cursors with fresh queries for the bucket. A null bucket selects
     * the default bucket.
     */
    private void init(Context context, String newBucket) 
    {
        // Closes the previous cursors before their references are replaced, so the old queries are
        // released.
        if (mImageCursor != null)
            mImageCursor.close();
        if (mVideoCursor != null)
            mVideoCursor.close();
        if (newBucket == null)
            mActiveBucket = CAMU_DEFAULT_BUCKET;
        else
            mActiveBucket = newBucket;
        
        ContentResolver cr         = context.getContentResolver();
        Uri             content    = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // A null projection returns every column, so indexes are looked up by name below.
        String[]        projection = null;
        // Newest first; the merge compares the rows in this order.
        String          orderBy    = Images.Media.DATE_ADDED + " DESC";
        String          where      = null;
        
        // sqlEscapeString turns the bucket name into a quoted SQL literal, so a name containing an
        // apostrophe stays a single value.
        if (!mShowAll)
            where = Images.Media.BUCKET_DISPLAY_NAME+" = " + DatabaseUtils.sqlEscapeString(mActiveBucket);
        
        mImageCursor = cr.query(content, projection, where, null, orderBy);
        
        // The query may return null. The column indexes are then left unchanged, and getCount and
        // hasMore report no rows.
        if (mImageCursor != null)
        {
            // Starts at row 0 so the first merge step reads the newest row.
            mImageCursor.moveToFirst();
            mImageFilenameIdx   = mImageCursor.getColumnIndex(Images.Media.DATA);
            mImageDateIdx       = mImageCursor.getColumnIndex(Images.Media.DATE_ADDED);
            mImageIdIdx         = mImageCursor.getColumnIndex(Images.Media._ID);    
            mImageOrientationIdx   = mImageCursor.getColumnIndex(Images.Media.ORIENTATION);
        }
        
        orderBy    = Video.Media.DATE_ADDED + " DESC";
        where      = null;
        
        // The Images constant names the same bucket_display_name column that the video table has.
        if (!mShowAll)
            where = Images.Media.BUCKET_DISPLAY_NAME+" = " + DatabaseUtils.sqlEscapeString(mActiveBucket);
        
        mVideoCursor = cr.query(Video.Media.EXTERNAL_CONTENT_URI, projection, where, null, orderBy);
        
        if (mVideoCursor != null)
        {
            mVideoCursor.moveToFirst();
            mVideoFilenameIdx = mVideoCursor.getColumnIndex(Video.Media.DATA);
            mVideoDateIdx     = mVideoCursor.getColumnIndex(Video.Media.DATE_ADDED);
            mVideoIdIdx       = mVideoCursor.getColumnIndex(Video.Media._ID);        
        }
    }
    
    // date_added is stored in seconds
    private Date getImageDate()
    {
        // The column is read as a string and parsed, then multiplied by 1000 to give Date
        // milliseconds: 1500 s becomes 1500000 ms.
        return new Date(Long.valueOf(mImageCursor.getString(mImageDateIdx))*1000);
    }
    
    private Date getVideoDate()
    {
        return new Date(Long.valueOf(mVideoCursor.getString(mVideoDateIdx))*1000);
    }

    /**
     * Returns one column of the first row of the URI. Returns null when the query returns null or
     * no rows.
     */
    public static String getMediaStorePathFrom(Context context, Uri uri,String column) 
    {
        String   ret    = null;
        String[] cols   = new String[] {column};
        Cursor   cursor = context.getContentResolver().query(uri, cols, null, null, null);
    
        if (cursor != null) 
        {
            if (cursor.getCount() > 0) 
            {
                cursor.moveToFirst();
                int colidx = cursor.getColumnIndexOrThrow(column);
                ret = cursor.getString(colidx);
                cursor.close();
                cursor = null;
            }
            else
                cursor.close();
        }
    
        return ret;
    }
    
    /**
     * Joins the DCIM base path with the default bucket name.
     */
    public static String getCamuPath()
    {
        return getMediaStoreBasePath() + "/" + CAMU_DEFAULT_BUCKET;
    } 
    
    /**
     * Creates the folder, then tries names made of the current milliseconds with the attempt digit
     * appended. For a time of 1000 and attempt 2 that gives 10002.jpg. Returns null when all ten
     * names already exist.
     */
    public static File getUniqueFile(boolean isVideo)
    {
        Date d             = new Date();
        String outPath     = getCamuPath();
        String outFilename = null;
        String ext         = isVideo ? ".mp4" : ".jpg";
        
        new File(outPath).mkdirs();
        
        for (int attempt = 0; attempt < 10; ++attempt)
        {
            outFilename = outPath + "/" + d.getTime() + attempt + ext;
            
            File outFile = new File(outFilename);
            
            if (!outFile.exists())
                return outFile;
        }
    
        return null;
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 85 to a fresh file, then registers it in place with
     * orientation 0. Any exception is printed, and the result is null.
     */
    public static String storeBitmap(Context context,Bitmap bm)
    {
        String  result = null;
        
        try 
        {
            File               outFile      = getUniqueFile(false);
            FileOutputStream   fos          = new FileOutputStream(outFile);
            BufferedOutputStream bos        = new BufferedOutputStream(fos);
            
            bm.compress(Bitmap.CompressFormat.JPEG,85,bos);
            // Closing the buffered stream flushes it, so the file is complete before it is
            // registered.
            bos.close();
            fos.close();
            
            result = storeImage(context, outFile.getAbsolutePath(), 0, false);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        } 

        return result;
    }
    
    /**
     * With saveAsCopy set, the file is first copied to a unique name in the app folder, and a null
     * from the copy returns null. Otherwise a row is inserted for the path, the changed flag is
     * set, and a scan broadcast is sent for the new URI. The _data path is then read back from
     * that row.
     */
    public static String storeImage(Context context,String imagePath,int orientation,boolean saveAsCopy)
    {
        if (saveAsCopy)
            imagePath = CamuImageUtils.copyFile(imagePath,getUniqueFile(false));
        
        if (imagePath == null)
            return null;
        
        long   currentTime = System.currentTimeMillis();
        
        ContentValues metadata = new ContentValues(4);
        metadata.put(Images.Media.TITLE, CAMU_DEFAULT_BUCKET);
        metadata.put(Images.Media.DESCRIPTION, CAMU_DEFAULT_BUCKET);
        metadata.put(Images.Media.MIME_TYPE, CAMU_IMAGE_MIME);
        // date_added is stored in seconds and date_taken in milliseconds. getImageDate multiplies
        // the seconds back by 1000.
        metadata.put(Images.Media.DATE_ADDED, currentTime/1000);
        metadata.put(Images.Media.DATE_TAKEN, currentTime);
        metadata.put(Images.Media.DATA, imagePath);
        metadata.put(Images.Media.ORIENTATION, orientation);
        
        Uri u = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, metadata);
        
        setChanged(true);
        
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,u));
        
        return getMediaStorePathFrom(context,u,Images.Media.DATA);
    }
    
    /**
     * Follows the same steps as storeImage, but writes to the video table with no orientation. The
     * path is read back through the Images DATA constant, which names the same _data column.
     */
    public static String storeVideo(Context context,String videoPath,boolean saveAsCopy)
    {
        if (saveAsCopy)
            videoPath = CamuImageUtils.copyFile(videoPath, getUniqueFile(true));
        
        if (videoPath == null)
            return null;
        
        long   currentTime = System.currentTimeMillis();
        
        ContentValues metadata = new ContentValues(4);
        metadata.put(Video.Media.TITLE, CAMU_DEFAULT_BUCKET);
        metadata.put(Video.Media.DESCRIPTION, CAMU_DEFAULT_BUCKET);
        metadata.put(Video.Media.MIME_TYPE, CAMU_VIDEO_MIME);
        metadata.put(Video.Media.DATE_ADDED, currentTime/1000);
        metadata.put(Video.Media.DATE_TAKEN, currentTime);
        metadata.put(Video.Media.DATA, videoPath);
        
        Uri u = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, metadata); 
        
        setChanged(true);
        
        CamuApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,u));
        
        
        return getMediaStorePathFrom(context,u,Images.Media.DATA);
    }

    /**
     * The DCIM folder on primary external storage.
     */
    public static String getMediaStoreBasePath()
    {
        return Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DCIM;
    }
    
    /**
     * Rejects a null path or one shorter than 2 characters. It deletes the first image row whose
     * _data equals the path exactly, and only if none matches does it try the video table. The
     * changed flag is set even when nothing was removed, and the result reports whether a row was
     * deleted.
     */
    @SuppressWarnings("deprecation")
    public static boolean removeMedia(Context context,String resultFile)
    {
        if (resultFile == null || resultFile.length() < 2)
            return false;
        
        boolean           hit  = false;
        // The image _ID constant names the _id column that both tables use, so this projection
        // serves both queries.
        String[]          proj = { MediaStore.Images.Media._ID };
        String            where= MediaStore.Images.Media.DATA + " = ?";
        String[]          args = { resultFile };

        Cursor       cursor = null;
        Uri          media  = null;
        ContentResolver cr  = context.getContentResolver();

        media  = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        cursor = cr.query(media,proj,where,args,null);

        if (cursor.moveToFirst()) 
        {
            int idColumn        = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            long ID             = cursor.getLong(idColumn);
            Uri  targetResource = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ID);
            cr.delete(targetResource, null, null);
            Log.d(TAG, "Removed image " + resultFile);
            hit = true;
        }
        
        cursor.close();

        if (!hit)
        {
            where  = MediaStore.Video.Media.DATA + " = ?";
        
            media  = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            cursor = cr.query(media,proj,where,args,null);
            
            if (cursor.moveToFirst()) 
            {
                int idColumn        = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                long ID             = cursor.getLong(idColumn);
                Uri  targetResource = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ID);
                cr.delete(targetResource, null, null);
                Log.d(TAG, "Removed video " + resultFile);
                hit = true;
            }

            cursor.close();
        }
        
        setChanged(true);
        
        return hit;
    }
    
    public static List<String> getBucketList(Context context)
    {
        // The first column, the bucket id, is the grouping key used by the selection below.
        final String[] PROJECTION_BUCKET = {
                Images.Media.BUCKET_ID,
                Images.Media.BUCKET_DISPLAY_NAME,
                Images.Media.DATE_TAKEN,
                Images.Media.DATA};
        
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = context.getContentResolver();
        // The selection smuggles a GROUP BY into the query to get one row per bucket
        Cursor cur = cr.query(images, PROJECTION_BUCKET, "1) GROUP BY 1,(2",
                null, "MAX(datetaken) DESC");
    
        // Rows come one per bucket id, ordered by each bucket's newest date taken. Two buckets
        // with the same display name therefore give duplicate names.
        ArrayList<String> list = new ArrayList<String>();
        
        // A query with no rows yields an empty list.
        if (cur.moveToFirst()) 
        {
            String bucket;
            int bucketColumn = cur.getColumnIndex(
                    Images.Media.BUCKET_DISPLAY_NAME);
    
            do
            {
                bucket = cur.getString(bucketColumn);

                list.add(bucket);
            } 
            while (cur.moveToNext());
        }
        cur.close();
        
        return list;
    }
}
