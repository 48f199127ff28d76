/*
 * Keeps app settings and the last track name in static fields, so every part of the app sees one
 * copy. These fields are read from and written to shared preferences.
 */
package com.norvavik.dalratix.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * General options holder
 */
public class Options {
	public static boolean loadLastTrack = true;
	public static boolean screenWakeLock = true;
	public static boolean stopPlaying = false;
	public static boolean showTutorial = true;
	public static boolean playOnce = false;
	
	public static String lastTrack = "";
	
	/**
	 * Each key falls back to the field's current value, so a key that was never stored keeps the
	 * built-in default.
	 */
	public static void load(Context c){
		SharedPreferences pref = c.getSharedPreferences("", 0);
		Options.loadLastTrack = pref.getBoolean("opt.load.track", Options.loadLastTrack);
		Options.screenWakeLock = pref.getBoolean("opt.screen.wakelock", Options.screenWakeLock);
		Options.stopPlaying = pref.getBoolean("opt.stop.playing", Options.stopPlaying);
		Options.playOnce = pref.getBoolean("opt.play.once", Options.playOnce);
		Options.showTutorial = pref.getBoolean("show.hints", Options.showTutorial);
		Options.lastTrack = pref.getString("last.track", Options.lastTrack);
	}
	
	public static void save(Context c){
		SharedPreferences pref = c.getSharedPreferences("", 0);
		// commit writes all six values synchronously before it returns.
		pref.edit()
			.putBoolean("opt.load.track", Options.loadLastTrack)
			.putBoolean("opt.screen.wakelock", Options.screenWakeLock)
			.putBoolean("opt.stop.playing", Options.stopPlaying)
			.putBoolean("opt.play.once", Options.playOnce)
			.putBoolean("show.hints", Options.showTutorial)
			.putString("last.track", Options.lastTrack)
			.commit();
	}
	
	/**
	 * Only changes memory; the name reaches storage on the next call to save.
	 */
	public static void saveLastTrack(String filename){
		Options.lastTrack = filename;
	}
}
