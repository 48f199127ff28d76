/*
 * Extracts each entry of a zip file into a folder named after the zip under a given location. run
 * reads the entries in order and hands each one, with the open stream positioned at its data, to
 * writeZipEntry.
 */
package com.norvavik.dalratix.api;

import com.norvavik.dalratix.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipRunnable implements Runnable{
	
	String mZipFile;
	String mLocation;
	
	public UnzipRunnable(String filepath, String location) {
		mZipFile = filepath;
		mLocation = location;
		Log.v("-- UnzipRunnable: ", filepath, " to: ", location);
	}

	@Override
	public void run() {
		ZipInputStream zipIn = null;
		try {  
			File pack = new File(mZipFile);
		    InputStream in = new FileInputStream(mZipFile);  
		    zipIn = new ZipInputStream(in);
		    ZipEntry entry = null;
		    
		    // An IOException on any entry ends the loop, and files already written stay on disk.
		    while ((entry = zipIn.getNextEntry()) != null) {
		    	writeZipEntry(pack.getName(), entry, zipIn);
		    }
		} catch (IOException e) {  
			//Ignore for now
		} finally {
			try {
				if (zipIn != null) zipIn.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
		Log.v("-- run finished");
	}

	void writeZipEntry(String pack, ZipEntry entry, ZipInputStream zipIn) throws IOException {
		// mLocation is joined without a separator, so it must end with one. For drums.zip the
		// folder is mLocation + drums.
		String folderName = pack.replace(".zip", "");
		File folder = new File(mLocation + folderName);
		
		// mkdir makes one level only, so mLocation must already exist.
		if(!folder.exists()) folder.mkdir();
		
		String outPath = folder.getAbsolutePath() + File.separator;
		
		// Skip entries whose names would place them outside the target folder
		File target = new File(outPath + entry.getName());
		if(!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			return;
		}
		
		if(!entry.isDirectory()) {  
    		FileOutputStream fout = new FileOutputStream(outPath + entry.getName());  
            byte[] buffer = new byte[8192];
            int len;
            
            try {
	            // read returns -1 at the end of the current entry, not at the end of the whole
	            // archive.
	            while ((len = zipIn.read(buffer)) != -1) {
	            	fout.write(buffer, 0, len);  
	            }
            } finally {
	            fout.close();
            }
             
            zipIn.closeEntry();
        } else {
        	File dir = new File(outPath + entry.getName());
                
            if(!dir.exists()) {
            	dir.mkdirs();  
            }
        }
	}
}
