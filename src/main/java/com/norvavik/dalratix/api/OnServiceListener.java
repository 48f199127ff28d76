/*
 * Callbacks a service sends its client about playback, step changes, track save, create and load,
 * and audio errors.
 */
package com.norvavik.dalratix.api;

public interface OnServiceListener {
	public void onServiceUpdatePlayback();
	public void onServiceStepChanged();
	public void onServiceTrackSaved(String filename, boolean share, boolean export);
	public void onServiceTrackCreated();
	public void onServiceTrackLoaded(String filename);
	public void onServiceAudioError();
}
