/*
 * Stand-in for the platform's native frame scaling in MediaMetadataRetriever. Robolectric's shadow
 * hands the frames registered for a file (VideoCodecStandIn registers each recorded video's frame)
 * but lacks the scaled variant taking BitmapParams, which ThumbnailUtils.createVideoThumbnail uses
 * whenever the video is larger than the thumbnail (always for MICRO_KIND).
 */
package com.rensazo.camu;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowVideoFrameRetriever extends ShadowMediaMetadataRetriever {
	/** The frame at timeUs, fitted into dstWidth x dstHeight keeping its aspect. */
	@Implementation
	protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
			MediaMetadataRetriever.BitmapParams params) {
		Bitmap frame = getFrameAtTime(timeUs, option);
		if (frame == null)
			return null;
		float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
		return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
				Math.max(1, Math.round(frame.getHeight() * scale)), true);
	}
}
