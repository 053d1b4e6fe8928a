package com.rensazo.camu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for screen sizes, bitmap decoding and file copies.
 */
public class CamuImageUtils {

	/**
	 * Real screen size in portrait axes (x = short side), computed on first use.
	 */
	private static Point mRealScreenSize = null;

	/**
	 * Size of the display area available to the app, in px (x = width, y = height).
	 */
	public static Point getScreenSize(Activity a) {
		Point size = new Point();
		a.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * Real screen size including the system bars, in portrait axes: x is the short side, y the
	 * long one, whatever the current orientation. Computed once from any context and kept; also
	 * used by CamuUIHelpers.getScreenSizeInInches.
	 */
	public static synchronized Point getRealScreenSize(Context c) {
		if (mRealScreenSize == null) {
			WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			Point size = new Point();
			wm.getDefaultDisplay().getRealSize(size);
			mRealScreenSize = new Point(Math.min(size.x, size.y), Math.max(size.x, size.y));
		}
		return new Point(mRealScreenSize);
	}

	/**
	 * Decodes the file subsampled by a power of two, the largest that keeps the long side at or
	 * above maxSize (so it ends between maxSize and twice maxSize, or smaller when the image is).
	 * opts may be null; its inSampleSize is overwritten.
	 */
	public static Bitmap decodeFile(File f, int maxSize, BitmapFactory.Options opts) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("Cannot decode " + f.getAbsolutePath());
		}

		final int longSide = Math.max(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		while (maxSize > 0 && longSide / (sample * 2) >= maxSize) {
			sample *= 2;
		}

		if (opts == null) {
			opts = new BitmapFactory.Options();
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;

		Bitmap bmp = BitmapFactory.decodeFile(f.getPath(), opts);
		if (bmp == null) {
			throw new IOException("Cannot decode " + f.getAbsolutePath());
		}
		return bmp;
	}

	/**
	 * As decodeFile, then scaled down so that the long side is at most maxSize.
	 */
	public static Bitmap decodeFileExact(File f, int maxSize, BitmapFactory.Options opts) throws IOException {
		Bitmap bmp = decodeFile(f, maxSize, opts);
		final int longSide = Math.max(bmp.getWidth(), bmp.getHeight());
		if (longSide > maxSize) {
			final float scale = (float) maxSize / longSide;
			final int w = Math.max(1, Math.round(bmp.getWidth() * scale));
			final int h = Math.max(1, Math.round(bmp.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
			if (scaled != bmp) {
				bmp.recycle();
			}
			bmp = scaled;
		}
		return bmp;
	}

	/**
	 * Copies src to dst. Returns dst's path, or null when dst is null or the copy fails (a partial
	 * copy is deleted).
	 */
	public static String copyFile(String src, File dst) {
		if (dst == null) {
			return null;
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			out = null;
			return dst.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			// Only a copy this call began is removed, not a file that was there before.
			if (out != null) {
				dst.delete();
			}
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Centre-cropped w x h thumbnail; options as in ThumbnailUtils (OPTIONS_RECYCLE_INPUT).
	 * Returns null for a null source.
	 */
	public static Bitmap createThumbnail(Bitmap src, int w, int h, int options) {
		return ThumbnailUtils.extractThumbnail(src, w, h, options);
	}

	/**
	 * A w x h copy of src (stretched to that size) with its corners rounded by radius dp.
	 */
	public static Bitmap getRoundedCornerBitmap(Context c, Bitmap src, int radius, int w, int h) {
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		final RectF rect = new RectF(0, 0, w, h);
		final float r = CamuUIHelpers.dipToPixels(c, radius);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(rect, r, r, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, w, h), paint);
		return out;
	}

	/**
	 * Rotation stored in the file's EXIF orientation: 0, 90, 180 or 270.
	 */
	public static int getImageRotation(String path) throws IOException {
		ExifInterface exif = new ExifInterface(path);
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * Largest decode size for full-screen viewing: the long side of the real screen, capped by
	 * the GL texture limit.
	 */
	public static int guessImageMaxSize(Context c) {
		return Math.min(getRealScreenSize(c).y, CamuApp.mMaxTextureSize);
	}

	public static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}
}
