package com.norvavik.dalratix.api;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus, and tells the MusicFocusable when the focus is gained or lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	AudioManager mAudioManager;
	MusicFocusable mFocusable;

	public AudioFocusHelper(Context context, MusicFocusable focusable) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	/** @return true if the focus was granted */
	public boolean requestFocus() {
		// Lasting focus on the music stream; since the listener is this, changes arrive in
		// onAudioFocusChange.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/** @return true if the focus was abandoned */
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			mFocusable.onGainedAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// A lasting and a transient loss are told alike, with playing on at a lower volume not
			// allowed.
			mFocusable.onLostAudioFocus(false);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// true: this loss allows playing on at a lower volume.
			mFocusable.onLostAudioFocus(true);
			break;
		// Any other code, such as a transient gain, is ignored.
		default:
			break;
		}
	}
}
