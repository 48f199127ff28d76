package com.norvavik.dalratix.api;

/**
 * Helper to interact with audio focus changes. This calls a listener when the audio focus gained or lost
 */
public interface MusicFocusable {
	public void onGainedAudioFocus();
    /**
     * canDuck tells whether playback may continue at lower volume instead of stopping.
     */
    public void onLostAudioFocus(boolean canDuck);
}
