/*
 * Checks CamuImageUtils on small JPEGs written into a TemporaryFolder: how decodeFile subsamples
 * and decodeFileExact scales to a maximum size, that copyFile returns the copy's path or null and
 * leaves no file on failure, and how an EXIF orientation tag maps to degrees.
 */
package com.rensazo.camu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * CamuImageUtils' decode sizes, copy failures and EXIF rotation, on files made here.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	/**
	 * Only the size matters to these tests; newFile throws if the name already exists in the
	 * folder.
	 */
	private File jpeg(String name, int w, int h) throws IOException {
		File f = mDir.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	@Test
	public void decodeSubsamplesToAboutTheMaxAndExactScalesUnderIt() throws IOException {
		File f = jpeg("p.jpg", 400, 300);

		// Subsampled by 2 (200 >= 150, 100 would be under it); the exact decode then scales down.
		Bitmap sampled = CamuImageUtils.decodeFile(f, 150, null);
		assertEquals(200, sampled.getWidth());
		assertEquals(150, sampled.getHeight());
		// Scaling 400x300 so the width is 150 gives a height of 300 * 150 / 400 = 112.5, and the
		// expected 113 shows it is rounded, not truncated.
		Bitmap exact = CamuImageUtils.decodeFileExact(f, 150, null);
		assertEquals(150, exact.getWidth());
		assertEquals(113, exact.getHeight());

		File text = mDir.newFile("not-a-photo.jpg");
		FileOutputStream out = new FileOutputStream(text);
		out.write("no image".getBytes("UTF-8"));
		out.close();
		try {
			// An undecodable file must raise IOException rather than return null.
			CamuImageUtils.decodeFileExact(text, 150, null);
			fail("an undecodable file must throw IOException");
		} catch (IOException expected) {
		}
	}

	@Test
	public void copyFileReturnsTheCopyOrNullAndLeavesNoFile() throws IOException {
		File src = jpeg("src.jpg", 8, 8);
		// The target is only named here, not created, so copyFile itself makes it.
		File dst = new File(mDir.getRoot(), "copy.jpg");
		// The result is the copy's absolute path, and the sizes must match byte for byte.
		assertEquals(dst.getAbsolutePath(), CamuImageUtils.copyFile(src.getPath(), dst));
		assertEquals(src.length(), dst.length());

		// No free name (getUniqueFile gives null), a missing source, and a source that opens but
		// fails on reading (Linux's /proc/self/mem at offset 0): null, and no file is left.
		assertNull(CamuImageUtils.copyFile(src.getPath(), null));
		File none = new File(mDir.getRoot(), "none.jpg");
		assertNull(CamuImageUtils.copyFile(new File(mDir.getRoot(), "gone.jpg").getPath(), none));
		assertFalse(none.exists());
		assertNull(CamuImageUtils.copyFile("/proc/self/mem", none));
		assertFalse(none.exists());
	}

	@Test
	public void imageRotationComesFromExifOrientation() throws IOException {
		File f = jpeg("r.jpg", 8, 8);
		// Bitmap.compress writes no orientation tag, which reads as 0 degrees.
		assertEquals(0, CamuImageUtils.getImageRotation(f.getPath()));
		// Each row is an EXIF orientation value and the degrees expected; a mirror flip is no
		// turn, so it maps to 0.
		int[][] map = {
			{ExifInterface.ORIENTATION_ROTATE_90, 90},
			{ExifInterface.ORIENTATION_ROTATE_180, 180},
			{ExifInterface.ORIENTATION_ROTATE_270, 270},
			{ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0},
		};
		for (int[] m : map) {
			// Each pass opens the file anew and overwrites the one tag, so only that row's value
			// is present when it is read.
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(m[0]));
			exif.saveAttributes();
			assertEquals(m[1], CamuImageUtils.getImageRotation(f.getPath()));
		}
	}
}
