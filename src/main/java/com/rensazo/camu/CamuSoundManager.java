/*
 * Loads raw sound resources on first use into one shared SoundPool and plays them when sound
 * effects are enabled, caching each resource id's pool sample id in a static map.
 */
package com.rensazo.camu;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class CamuSoundManager {

	private static SparseIntArray mSounds = new SparseIntArray();
	private static SoundPool mSoundPool;
	
	private static int loadSound( int id ) {
		// 0 marks a failed load, including any exception swallowed below. playSound treats 0 as
		// "not loaded" and tries again on each call.
		int soundId = 0;
		try {
			if ( mSoundPool == null )
				mSoundPool = new SoundPool (2, AudioManager.STREAM_MUSIC, 0);
			soundId =  mSoundPool.load(CamuApp.getAppContext(), id, 1);
			mSounds.put(id, soundId);			
		} catch( Exception e ) {
		}
		return soundId;
	}

	public static void playSound( int id ) {
		if ( CamuSettings.getSoundEffectsEnabled() ) {
			int soundId = mSounds.get(id);
			if ( soundId == 0 ) soundId = loadSound(id);
			if ( soundId == 0 ) return;
			
			if ( mSoundPool != null )
				mSoundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1.0f);
		}
	}
	
	public static void preloadSounds() {
		loadSound( R.raw.button_click );		
		loadSound( R.raw.focused );
		loadSound( R.raw.focusing );
		loadSound( R.raw.beep );
	}
}
