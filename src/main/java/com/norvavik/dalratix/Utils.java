/*
 * Static helpers for the app's folders on external storage: splitting file names, building paths,
 * preparing and clearing directories, copying bundled assets, checking the storage state and
 * reading the app version. Directory paths come from getAppDirectory, which creates the folder
 * when needed and ends the path with a separator, so callers append file names directly.
 */
package com.norvavik.dalratix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class to hold functions which can be used from anywhere
 */
public class Utils { 
    
    //
    // path utils
    //
    
    // returns the last name of the path:
	public static String extractFilename(String absPath) {
		File file = new File(absPath);
		return file.getName();
	}
	
	/**
	 * The name is cut at the last dot: "a.b.groove" gives "a.b", and a name without a dot is
	 * returned as it is.
	 */
	public static String trimExt(String filename) {
		String name = "";
	    int pos = filename.lastIndexOf(".");
	    if (pos != -1 ) {
	    	name = filename.substring(0, pos);
	    } else {
	    	name = filename;
	    }
	    return name;
	}
	
	/**
	 * The text after the last dot is returned: "a.b.groove" gives "groove", "noext" gives "", and
	 * "song." gives "".
	 */
	public static String extractExt(String filename) {
	    String ext = "";
	    int pos = filename.lastIndexOf(".");
	    if (pos != -1 ) {
	    	ext = filename.substring(pos+1);
	    }
	    return ext;

	}
    
    /**
     * The result is the external storage root, then "dalratix", then subdir, plus a trailing
     * separator; for example "songs" gives "<root>/dalratix/songs/".
     */
    public static String getAppDirectory(String subdir) {    	
    	File root = new File( Environment.getExternalStorageDirectory() + File.separator + "dalratix" + File.separator + subdir );
    	if( !root.exists() ) {
    		root.mkdirs(); // this will create missing parent directories too
    	}
    	return root.getAbsolutePath() + File.separator;
    }
    
    /**
     * With the trailing separator in place, ("songs", "demo", "groove") gives
     * "<root>/dalratix/songs/demo.groove".
     */
    public static String getFilepath(String path, String filename, String ext) {
    	String filepath = getAppDirectory(path) + filename;
    	return filepath + "." + ext;
    }
    
    public static void initDirs() {
    	// songs
    	Utils.getAppDirectory("songs");
    	// Fetching the cache path creates the folder; it is then deleted with everything in it and
    	// made again empty further down, so each run starts with an empty cache.
    	String temp = Utils.getAppDirectory(".cache");
    	
    	// clear the old cache:
    	File tmpDir = new File(temp);
    	if( tmpDir.exists() ) {
    		removeDirectory(tmpDir);
    	}
    	
    	// create: exported, cache and samples:
    	Utils.getAppDirectory("exported");
    	temp = Utils.getAppDirectory(".cache");
    	String samples = Utils.getAppDirectory("samples");
    	createNomediaFile(temp);
    	createNomediaFile(samples);
    }
    
    // create in case there is no:
    public static void createNomediaFile(String dir) {
    	// The dir argument has to end with a separator, as getAppDirectory paths do; otherwise
    	// ".nomedia" would be joined onto the folder's own name.
    	File file = new File(dir + ".nomedia");
    	if( !file.exists() ) {
    		try {
    			file.createNewFile();
    		} catch (IOException e) {
    	    	// none
    		}
    	}
    }
    
    public static String getSongFile(String name) {
    	String path = Utils.getAppDirectory("songs");
    	return path + name + ".groove";
    }
    
    
	/**
	 * Children are deleted before their folder because a folder that still has entries cannot be
	 * deleted. Any error is swallowed, so the removal can stop partway without telling the caller.
	 */
	public static void removeDirectory(File f) {
		if (f != null) {
			try {
				if (f.isDirectory()) {
					File[] files = f.listFiles();
					if (files != null && files.length > 0) {
						for (File file : files) {
							removeDirectory(file);
						}
					}
				}
				f.delete();
			} catch (Exception e1) {
				// do nothing
			}
		}
	}	    
    
	/**
	 * Each asset directly under from is copied into to, and files that already exist at the
	 * destination are left as they are. If the asset listing fails, the list stays empty and
	 * nothing is copied, though the destination folder is still created.
	 */
	public static void copyFiles(AssetManager assetManager, String from, String to) {
		String[] files = {};
		try {
		    files = assetManager.list(from);
		} catch (Exception e) {
			Log.d(e.getMessage());
		}
		
		File dirs = new File(to);
		if( !dirs.exists() ) {
			dirs.mkdirs();
		}
		
		// add trailing slashes:
		if(!from.endsWith(File.separator)) {
			from += File.separator;
		}
		if(!to.endsWith(File.separator)) {
			to += File.separator;
		}
		
		for (String filename : files) {
			InputStream in = null;
	        OutputStream out = null;
	        String dest = to + filename;
	                
	        File file = new File(dest);
	        if( !file.exists() ) {
		        try {
		            in = assetManager.open(from + filename);
		            out = new FileOutputStream(dest); 
		            copyFile(in, out);
		            in.close();
		            in = null;
		            out.flush();
		            out.close();
		            out = null;
		        } catch(Exception e) {
		        	// assetManager.open throws exception if failed
		            Log.d("-- cannot copy: ", dest);
		            file.delete(); // no partial file, which a later run would take for a copy
		        } finally {
		            try {
		                if (in != null) in.close();
		                if (out != null) out.close();
		            } catch (IOException e) {
		                // nothing left to do
		            }
		        }
	        }
		}
	}
	
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    // The stream is copied in chunks of up to 1024 bytes until read returns -1 at end of
	    // stream.
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
    
    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only mounted storage counts as readable here, unlike in isExternalStorageMounted.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
    
	public static String getVersion(Context context) {
		// If the package lookup throws, "???" is returned instead of a version.
		String version = "???";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch( Exception e) {
			// none
		}
		return version;
	}
}
