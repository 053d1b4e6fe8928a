/*
 * Stand-in for the native engine's hardware video recorder: writes a real H.264 MP4 of the camera
 * scene with jcodec. The native engine stand-in calls writeVideo when a recording is finished.
 */
package com.rensazo.camu;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

public class VideoCodecStandIn {
	/** Frames per second of the recorded videos. */
	static final int FPS = 10;

	/**
	 * Writes an H.264 MP4 of width x height holding max(1, round(seconds * FPS)) frames of the
	 * camera scene. On failure the file is deleted and false is returned.
	 */
	public static boolean writeVideo(String path, int width, int height, float seconds) {
		File file = new File(path);
		int frames = Math.max(1, Math.round(seconds * FPS));
		SeekableByteChannel out = null;
		try {
			Bitmap scene = ShadowCameraDevice.scene(width, height);
			int[] argb = new int[width * height];
			scene.getPixels(argb, 0, width, 0, 0, width, height);

			// the encoder takes packed RGB, each byte holding the value minus 128
			Picture picture = Picture.create(width, height, ColorSpace.RGB);
			byte[] rgb = picture.getPlaneData(0);
			for (int i = 0, o = 0; i < argb.length; i++) {
				rgb[o++] = (byte) (((argb[i] >> 16) & 0xff) - 128);
				rgb[o++] = (byte) (((argb[i] >> 8) & 0xff) - 128);
				rgb[o++] = (byte) ((argb[i] & 0xff) - 128);
			}

			out = NIOUtils.writableChannel(file);
			SequenceEncoder encoder = new SequenceEncoder(out, Rational.R(FPS, 1), Format.MOV, Codec.H264, null);
			for (int i = 0; i < frames; i++)
				encoder.encodeNativeFrame(picture);
			encoder.finish();
			out.close();

			// Android's ThumbnailUtils reads the size, the duration and the frame at half the
			// duration through MediaMetadataRetriever, which has no decoder here.
			long duration = frames * 1000L / FPS;
			String source = file.getAbsolutePath();
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
			ShadowMediaMetadataRetriever.addFrame(source, duration * 1000 / 2, scene);
			return true;
		} catch (Exception e) {
			NIOUtils.closeQuietly(out);
			file.delete();
			return false;
		}
	}
}
