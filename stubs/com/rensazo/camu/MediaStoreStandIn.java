// Stand-in for Android's media provider (authority "media", read and written through MediaStore):
// Robolectric has none. Images and videos of the external volume, kept in SQLite.
package com.rensazo.camu;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * content://media/external/images/media and .../video/media, with /# item URIs. Insert derives
 * bucket_id and bucket_display_name from the folder of _data, as Android's provider does; query,
 * update and delete go through SQLiteQueryBuilder, which wraps the caller's selection in
 * parentheses; delete also deletes the files. Any other URI (thumbnails) answers null or 0.
 */
public class MediaStoreStandIn extends ContentProvider {

	private static final int IMAGES = 1;
	private static final int IMAGE_ID = 2;
	private static final int VIDEO = 3;
	private static final int VIDEO_ID = 4;

	private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, "
			+ "description TEXT, mime_type TEXT, date_added INTEGER, datetaken INTEGER, orientation INTEGER, "
			+ "bucket_id INTEGER, bucket_display_name TEXT)";

	private static final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		mMatcher.addURI("media", "external/images/media", IMAGES);
		mMatcher.addURI("media", "external/images/media/#", IMAGE_ID);
		mMatcher.addURI("media", "external/video/media", VIDEO);
		mMatcher.addURI("media", "external/video/media/#", VIDEO_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// In memory: the media files live in the host's temporary external storage, which goes
		// away with the run as well.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images " + COLUMNS);
				db.execSQL("CREATE TABLE video " + COLUMNS);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (mMatcher.match(uri)) {
		case IMAGES:
			return "vnd.android.cursor.dir/image";
		case IMAGE_ID:
			return "vnd.android.cursor.item/image";
		case VIDEO:
			return "vnd.android.cursor.dir/video";
		case VIDEO_ID:
			return "vnd.android.cursor.item/video";
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = builder(uri);
		if (qb == null) {
			return null;
		}
		Cursor c = qb.query(mHelper.getReadableDatabase(), projection, selection, args(uri, selectionArgs),
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int match = mMatcher.match(uri);
		if (match != IMAGES && match != VIDEO) {
			return null;
		}
		ContentValues v = new ContentValues(values);
		addBucket(v);
		long id = mHelper.getWritableDatabase().insert(match == IMAGES ? "images" : "video", null, v);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteQueryBuilder qb = builder(uri);
		if (qb == null) {
			return 0;
		}
		ContentValues v = new ContentValues(values);
		addBucket(v);
		int n = qb.update(mHelper.getWritableDatabase(), v, selection, args(uri, selectionArgs));
		if (n > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteQueryBuilder qb = builder(uri);
		if (qb == null) {
			return 0;
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String[] args = args(uri, selectionArgs);
		List<String> files = new ArrayList<String>();
		Cursor c = qb.query(db, new String[] { "_data" }, selection, args, null, null, null);
		while (c.moveToNext()) {
			if (!c.isNull(0)) {
				files.add(c.getString(0));
			}
		}
		c.close();
		int n = qb.delete(db, selection, args);
		for (String f : files) {
			new File(f).delete();
		}
		if (n > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return n;
	}

	/** The table of the URI, limited to its row for an item URI; null for other URIs. */
	private static SQLiteQueryBuilder builder(Uri uri) {
		final int match = mMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			return null;
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(match == IMAGES || match == IMAGE_ID ? "images" : "video");
		if (match == IMAGE_ID || match == VIDEO_ID) {
			qb.appendWhere("_id = ?");
		}
		return qb;
	}

	/** The item id goes first: the builder puts its own where part before the caller's. */
	private static String[] args(Uri uri, String[] selectionArgs) {
		final int match = mMatcher.match(uri);
		if (match != IMAGE_ID && match != VIDEO_ID) {
			return selectionArgs;
		}
		final int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = uri.getLastPathSegment();
		for (int i = 0; i < n; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}

	private static void addBucket(ContentValues v) {
		String data = v.getAsString("_data");
		File folder = data != null ? new File(data).getParentFile() : null;
		if (folder != null) {
			v.put("bucket_id", folder.getPath().toLowerCase(Locale.ROOT).hashCode());
			v.put("bucket_display_name", folder.getName());
		}
	}
}
