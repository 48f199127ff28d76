package com.norvavik.dalratix;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norvavik.dalratix.api.AudioFocusHelper;
import com.norvavik.dalratix.api.MusicFocusable;

/**
 * Plays stereo 16-bit PCM at 44100 Hz, produced by nativeProcess, on its own thread. Playback only
 * starts while this player holds full audio focus.
 */
public class AudioPlayer implements Runnable, MusicFocusable {

    /**
     * The audio focus state 
     */
    enum AudioFocus {
        
        NoFocusNoDuck,      // We don't have audio focus, and can't duck
        NoFocusCanDuck,     // We don't have focus, but can play at a low volume ("ducking")
        Focused             // We have full audio focus
    }
	
	// current audio focus state
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
	
	// Wrapper for the AudioManager APIs for requesting and abandoning audio focus
	AudioFocusHelper mAudioFocusHelper;
	
	Context mContext;
	AudioTrack mTrack;
	volatile boolean mPlaying;
	Thread mThread;
	short[] mBuffer = new short[512];
    private Object mPlaybackLock = new Object();
    private OnPlaybackListener mOnPlaybackListener;
    int mPrevVolume = 5; // previous volume level, to restore it after ducking
	
	void init(Context context) {
		mContext = context;
		
        // create the audio focus helper
        mAudioFocusHelper = new AudioFocusHelper(mContext, this);
	}
	
    /**
     * Sets the playback listener.
     * This method is thread-safe.
     */
    public void setOnPlaybackListener(OnPlaybackListener listener) {
    	synchronized (mPlaybackLock) {
    		mOnPlaybackListener = listener;
    	}
    }
	
    /**
     * Starts the audio playback.
     *
     * @return playback error code. 0 if none, 1 if the audio focus was not obtained.
     */
    public int play() {
        // Codes: 1 means focus was not obtained, 2 means the minimum buffer size query failed, 3
        // means the track did not initialize, and 4 means the track constructor or thread start
        // threw.
        int errorCode = 1;

        // Joins any running playback thread first, so only one thread writes to a track at a time.
        // It also gives up focus, which the next line requests again.
        stop();
        tryToGetAudioFocus();
        if (isFocused()) {
            int bufLen = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            Log.d("-- play(): minBufLen = ", bufLen);
            if (bufLen == AudioTrack.ERROR_BAD_VALUE || bufLen == AudioTrack.ERROR) {
                errorCode = 2;
            } else {
                // at least 1Kb
                bufLen = Math.max(bufLen, 1024);
                try {
                    mTrack = new AudioTrack(getAudioStream(), 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufLen, AudioTrack.MODE_STREAM);
                    Log.d("-- play(): state = ", mTrack.getState());

                    if (mTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                        errorCode = 3;
                    } else {
                        mThread = new Thread(this, "AudioPlayer");
                        mPlaying = true; // set before the thread runs, so that a stop() right after play() ends it
                        mThread.start();
                        errorCode = 0;
                    }
                } catch (IllegalThreadStateException e) {
                    errorCode = 4;
                } catch (IllegalArgumentException e) {
                	errorCode = 4;
                }
            }
        }

        return errorCode;
    }

    /**
     * Blocks until the playback thread has finished. That thread stops and releases the track on
     * its own.
     */
    public void stop() {
    	giveUpAudioFocus();
        mPlaying = false;

        try {
            if (mThread != null) {
                mThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThread = null;
    }

    public void release() {
        if (mTrack != null) {
        	mTrack.release();
        }
        mTrack = null;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isFocused() {
        return (mAudioFocus == AudioFocus.Focused);
    }

    public static int getAudioStream() {
        return AudioManager.STREAM_MUSIC;
    }
    
    public void notifyStepChanged() {
    	synchronized (mPlaybackLock) {
	    	if (mOnPlaybackListener != null) {
	    		mOnPlaybackListener.onStepChanged();
	    	}
    	}
    }
    
    public void notifyAudioError() {
    	synchronized (mPlaybackLock) {
	    	if (mOnPlaybackListener != null) {
	    		mOnPlaybackListener.onAudioError();
	    	}
    	}
    }
    
    @Override
    public void run() {
        try {
            // If play() throws, the error is reported and the track is released without entering
            // the write loop.
            mTrack.play();
        } catch (IllegalArgumentException e) {
            notifyAudioError();
            mPlaying = false;
            this.release();
            return;
        }

        // A track that did not reach the playing state skips the loop but is still stopped and
        // released below.
        if (mTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            mPlaying = false;
        }
        try {
            if (mPlaying) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            }
        } catch (Exception e) {
            // ignore
        }

        while (mPlaying) {
            int len = nativeProcess(mBuffer);
            // A negative length ends playback. mPlaying is checked again because stop() may have
            // cleared it while the buffer was being filled.
            if (len < 0 || !mPlaying) {
                break;
            }

            // In stream mode write() blocks until the data is queued, which paces nativeProcess to
            // the playback rate.
            int ret = mTrack.write(mBuffer, 0, len);
            switch (ret)
            {
                case AudioTrack.ERROR_INVALID_OPERATION:
                case AudioTrack.ERROR_BAD_VALUE:
                    notifyAudioError();
                    mPlaying = false;
                    break;
            }
            // Fires after every write, including one that just failed.
            notifyStepChanged();
        }

        try {
            mTrack.stop();
            mTrack.flush();
        } catch (Exception e) {
        	// ignore
        }
        // Releasing here leaves mTrack null once stop() has returned.
        this.release();
    }

    /*
     * Give up the audio focus.
	 */
	void giveUpAudioFocus() {
	    if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
	        mAudioFocus = AudioFocus.NoFocusNoDuck;
	    }
	}

	/*
	 * Requests the audio focus, if it is not held yet.
	 */
	void tryToGetAudioFocus() {
	    if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
	        mAudioFocus = AudioFocus.Focused;
	    }
	}

	/**
	 * Called by AudioFocusHelper.<br/>
	 * Signals that audio focus was gained.<br/>
	 */
    @Override
    public void onGainedAudioFocus() {
        Log.d("-- onGainedAudioFocus: ", mAudioFocus);

        // Puts back the level saved by lowerVolume. If no ducking happened, mPrevVolume still
        // holds its initial 5.
        if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
            // restore audio volume
            restoreVolume();
        }
        mAudioFocus = AudioFocus.Focused;
    }
    
	/**
	 * Called by AudioFocusHelper.<br/>
	 * Signals that audio focus was lost.<br/>
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        Log.d("-- onLostAudioFocus: ", mAudioFocus, " : ", canDuck);

        // Ducking keeps playback going at a lower volume. Any other loss stops playback
        // completely.
        mAudioFocus = (canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck);
        if (isPlaying()) {
        	if (canDuck) {
        		lowerVolume();
        	} else {
        		stop();
        	}
        }
    }
    
	void lowerVolume() {
	    AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	    mPrevVolume = mgr.getStreamVolume(getAudioStream());
	    // Halves the level, for example 7 becomes 3. Levels 0 and 1 stay unchanged.
	    int lowVolume = (mPrevVolume > 1) ? mPrevVolume / 2 : mPrevVolume;
	    mgr.setStreamVolume(getAudioStream(), lowVolume, 0);
	}

	void restoreVolume() {
	    AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	    mgr.setStreamVolume(getAudioStream(), mPrevVolume, 0);
	}
	
	boolean isBusy() {
	    AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	    // True whenever the audio mode is anything other than normal, such as during a call or
	    // ringtone.
	    return mgr.getMode() != AudioManager.MODE_NORMAL;
	}
	
	public interface OnPlaybackListener {
		
		/**
		 * Callback for audio errors.
		 */
		void onAudioError();
		
		/**
		 * Callback for a playback step.
		 */
		void onStepChanged();
	}
	
	/* native */
	
	/**
	 * Fills buffer.
	 * @param buffer buffer to be filled.
	 * @return number of 16-bit shorts filled in the buffer.
	 */
	public native int nativeProcess(short[] buffer);
}
