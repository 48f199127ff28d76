/*
 * Exposes a native audio engine to Java as one lazily created shared object, whose methods cover
 * sample choice, pattern and channel editing, copy and paste, playback order and tempo, and
 * loading and saving tracks. Every operation except isExport and the singleton helpers is a native
 * method, so the engine's state is kept on the native side and is reached only through this
 * object.
 */
package com.norvavik.dalratix;

public class Track {
	
	/**
	 * The shared instance, created on the first call to instance() and cleared by
	 * destroyInstance().
	 */
	private static Track trackInstance;
	
	public static Track instance() {
		if( Track.trackInstance == null ) {
			Track.trackInstance = new Track();
		}
		return Track.trackInstance;
	}
	
	/**
	 * Native resources are released before the reference is cleared, so the next instance() call
	 * builds a fresh object.
	 */
	public static void destroyInstance() {
		Track.trackInstance.release();
		Track.trackInstance = null;
	}
	
	private Track() { }
	
    private native void release();
    
    // samples for choosing:
    public native boolean isSampleSupported(String path);
    public native String getSampleName(int index);
    public native String getSamplePath(int index);
    public native int getSampleCount();
    
    // samples:
    public native int addSample(String path, String name, int position);
    public native void deleteSample(int index);
    public native void setChannelSampleId(int pattern, int ch, int id);
    
    // copy/paste:
    public native void copy(int pattern, int channel);
    public native void paste(int pattern, int channel);
    
    // patterns:
    public native int createPattern();			// return new pattern id
    public native void clonePattern(int pattern);
    public native void removePattern(int pattern);
    public native int getPatternState(int pattern);
    public native void setPatternState(int pattern, int state);
    public native void movePattern(int pattern, int direction);
    public native String getPatternName(int pattern);
    public native void setPatternName(int pattern, String name);
    public native void setPatternVolume(int pattern, int volume);
    /**
     * The result is written into the caller-supplied array instead of being returned.
     */
    public native void getPatternMeasure(int pattern, int[] measure);
    public native void setPatternMeasure(int pattern, int beats, int steps);
    
    // pattern channels:
    public native int getChannelState(int pattern, int channel);
    public native void setChannelVolume(int pattern, int channel, int volume);
    public native void setChannelPan(int pattern, int channel, float pan);
    public native void setChannelState(int pattern, int channel, int state);
    
 	// playlist:
    public native void playPattern(int pattern);
    public native int getPlayMode();
    public native void playFile(String path);
    public native void playList();
    public native void setTempo(int tempo);
    public native int getTempo();    
    public native void setOrderPos(int orderPos);
    public native int getMaxOrder();
    public native void setOrder(int pattern, int orderPos, boolean on);
    public native boolean getOrder(int pattern, int orderPos);
    
    // modify:
    public native void clear(int pattern, int channel);
    public native void setPitch(int pattern, int channel, int step, int key);
    public native void setNote(int pattern, int channel, int step, boolean on);
    public native void shift(int pattern, int channel, int shift);
    public native boolean getNote(int pattern, int channel, int step);
    public native boolean isStepChanged();
    
     // main:
    public static boolean isExport(int format) {
    	return format != 0;
    }
    
    public native int loadTrack(String path, String cacheDir);
    public native int saveTrack(String path, int format);
    
    public native void setSampleRate(int rate);
    public native void createNewTrack();
    public native boolean isModified();

}
