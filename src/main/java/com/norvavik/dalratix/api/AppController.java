package com.norvavik.dalratix.api;

public interface AppController {
	public void createTrack();
	public void loadTrack(String filename);
	public void saveTrack(String filename, int tempoProgress, boolean share);
	public boolean togglePlayback();
	public void stopAudio();
	public void openPitch(int trackId, int distance);
	public void openSampleList(int trackId, int pitch);
	public void openPattern(int trackId);
	public void openTempo();
	public void openSaveScreen();
	public void openTrackList();
	public void openSettings();
	public void shareApp();
	public boolean isPlaying();
	public String getTrackTitle();
	public void showMessage(int resId);
}
