/*
 * Stands in for the image work of the native libcamu engine (capture processing and saving): plain
 * Canvas and pixel operations on Bitmaps, used by ShadowCamuLib (rotate also by the camera
 * stand-in, which turns its picture into the sensor's frame).
 */
package com.rensazo.camu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.List;

final class CamuEngineImages {
	private CamuEngineImages() {
	}

	/** The bitmap turned clockwise by angle degrees. */
	static Bitmap rotate(Bitmap src, int angle) {
		Matrix m = new Matrix();
		m.postRotate(angle);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}

	/** The centre square of the bitmap. */
	static Bitmap centreSquare(Bitmap src) {
		int s = Math.min(src.getWidth(), src.getHeight());
		return Bitmap.createBitmap(src, (src.getWidth() - s) / 2, (src.getHeight() - s) / 2, s, s);
	}

	/** The whole bitmap centred in a black square of its long side. */
	static Bitmap squareFit(Bitmap src) {
		int s = Math.max(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		c.drawColor(Color.BLACK);
		c.drawBitmap(src, (s - src.getWidth()) / 2, (s - src.getHeight()) / 2, null);
		return out;
	}

	/** The photo as the crop mode shows it (0 original, 1 square fit, 2 square fill). */
	static Bitmap crop(Bitmap src, int cropMode) {
		switch (cropMode) {
		case CamuLib.CROPMODE_SQUARE_FIT:
			return squareFit(src);
		case CamuLib.CROPMODE_SQUARE_FILL:
			return centreSquare(src);
		default:
			return src;
		}
	}

	/**
	 * Joins square cells into one square of their size: split mode (5) takes the left half of the
	 * first and the right half of the second; collages put the cells' centre strips side by side
	 * (2 and 3) or the cells in two rows of two (4).
	 */
	static Bitmap join(List<Bitmap> cells, int cameraMode) {
		int s = cells.get(0).getWidth();
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		if (cameraMode == 5) {
			Bitmap a = cells.get(0);
			Bitmap b = cells.get(1);
			c.drawBitmap(a, new Rect(0, 0, a.getWidth() / 2, a.getHeight()), new Rect(0, 0, s / 2, s), p);
			c.drawBitmap(b, new Rect(b.getWidth() / 2, 0, b.getWidth(), b.getHeight()), new Rect(s / 2, 0, s, s), p);
			return out;
		}
		int n = cells.size();
		for (int i = 0; i < n; i++) {
			if (cameraMode == 4) {
				int x = (i % 2) * s / 2;
				int y = (i / 2) * s / 2;
				c.drawBitmap(cells.get(i), null, new Rect(x, y, x + s / 2, y + s / 2), p);
			} else {
				int left = i * s / n;
				int right = (i + 1) * s / n;
				int from = (s - (right - left)) / 2;
				c.drawBitmap(cells.get(i), new Rect(from, 0, from + right - left, s), new Rect(left, 0, right, s), p);
			}
		}
		return out;
	}

	/** A mutable copy tinted a quarter of the way toward colour (0x00BBGGRR). */
	static Bitmap tint(Bitmap src, int colour) {
		Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(out).drawColor(Color.argb(64, colour & 0xff, (colour >> 8) & 0xff, (colour >> 16) & 0xff));
		return out;
	}

	/** A copy box-blurred outside a centre circle (radius 0.35 of the short side). */
	static Bitmap superFocus(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = new int[w * h];
		int[] tmp = new int[w * h];
		int[] blur = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		int r = Math.max(2, Math.min(w, h) / 40);
		for (int y = 0; y < h; y++) {
			blurLine(px, tmp, y * w, 1, w, r);
		}
		for (int x = 0; x < w; x++) {
			blurLine(tmp, blur, x, w, h, r);
		}
		float cr = Math.min(w, h) * 0.35f;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = x - w / 2f;
				float dy = y - h / 2f;
				if (dx * dx + dy * dy > cr * cr) {
					px[y * w + x] = blur[y * w + x];
				}
			}
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	/** One line of a box blur of radius r with running sums; step is the distance of neighbours. */
	private static void blurLine(int[] in, int[] out, int base, int step, int len, int r) {
		int rs = 0;
		int gs = 0;
		int bs = 0;
		int n = 0;
		for (int i = -r; i < len; i++) {
			int add = i + r;
			if (add < len) {
				int p = in[base + add * step];
				rs += (p >> 16) & 0xff;
				gs += (p >> 8) & 0xff;
				bs += p & 0xff;
				n++;
			}
			int rem = i - r - 1;
			if (rem >= 0) {
				int p = in[base + rem * step];
				rs -= (p >> 16) & 0xff;
				gs -= (p >> 8) & 0xff;
				bs -= p & 0xff;
				n--;
			}
			if (i >= 0) {
				out[base + i * step] = 0xff000000 | (rs / n) << 16 | (gs / n) << 8 | (bs / n);
			}
		}
	}

	/** Draws the overlay over the whole of dst (mutable), scaled to it. */
	static void drawOverlay(Bitmap dst, Bitmap overlay) {
		new Canvas(dst).drawBitmap(overlay, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()),
				new Paint(Paint.FILTER_BITMAP_FLAG));
	}
}
