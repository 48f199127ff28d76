/*
 * Declares what a screen can ask of the app. It can create, load and save tracks, control
 * playback, open the editor screens, share the app and show messages by resource id.
 */
package com.norvavik.dalratix.api;

public interface AppController {
	public void createTrack();
	public void loadTrack(String filename);
	public void saveTrack(String filename, int format, boolean share);
	public boolean togglePlayback();
	public void stopAudio();
	public void openPitch(int pid, int cid);
	public void openSampleList(int pid, int cid);
	public void openPattern(int pid);
	public void openTempo();
	public void openSaveScreen();
	public void openTrackList();
	public void openSettings();
	public void shareApp();
	public boolean isPlaying();
	public String getTrackTitle();
	public void showMessage(int resId);
}
