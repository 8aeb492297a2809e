/*
 * Builds the audio objects for game sound: music-typed attributes with game usage, a focus request
 * for permanent gain, and a sound pool capped at twelve simultaneous streams, the last two tagged
 * with whatever attributes the caller passes.
 */
package com.obteza.colonyonline;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;

public final class AudioFactory {
	private AudioFactory() {
	}

	public static AudioAttributes attributes() {
		return new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_GAME)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();
	}

	public static AudioFocusRequest focusRequest(AudioAttributes attributes) {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
			.setAudioAttributes(attributes)
			.build();
	}

	public static SoundPool soundPool(AudioAttributes attributes) {
		return new SoundPool.Builder()
			.setMaxStreams(12)
			.setAudioAttributes(attributes)
			.build();
	}
}
