/*
 * Lets the browser list every directory, so folders stay navigable. It lists only those files
 * whose extension matches a listed format, ignoring case.
 */
package com.norvavik.dalratix.api;

import com.norvavik.dalratix.Utils;

import java.io.File;
import java.io.FileFilter;

public class SampleFilter implements FileFilter {
	
	private final String[] supported = {"wav", "au", "aif", "aiff", "zip", "ogg", "flac", "ds"};
	
	@Override
	public boolean accept(File pathname) {
		if(!pathname.isDirectory()){
			String fileExt = Utils.extractExt(pathname.getName());
			for(String format: supported){
				if(fileExt.equalsIgnoreCase(format)) return true;
			}
			return false;
		} else return true;
	}	
}
