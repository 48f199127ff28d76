/*
 * Browses a directory tree below a fixed root, one directory at a time. list fills sorted name
 * maps and a flat path list, with directories before files. A row position counted over the
 * directory names and then the file names therefore matches getFilePath. back relists the
 * remembered parent until the root is reached.
 */
package com.norvavik.dalratix.api;

import com.norvavik.dalratix.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class FileExplorer {
	
	/**
	 * root marks where back stops, and parentPath changes only when a directory other than the
	 * root is listed.
	 */
	String root, currentPath, parentPath;
	List<String> path = new ArrayList<String>();
	
	TreeMap<String, String> dirsMap = new TreeMap<String, String>();
	TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
	TreeMap<String, String> filesMap = new TreeMap<String, String>();
	TreeMap<String, String> filesPathMap = new TreeMap<String, String>();
	FileFilter filter;
	
	public FileExplorer(String initialPath){
		if(initialPath == null || initialPath.isEmpty()) {
			initialPath = "/";
		}
		root = initialPath;
		currentPath = initialPath;
	}
	
	public void setFileFilter(FileFilter initialFilter){
		filter = initialFilter;
	}
	
	/**
	 * Returns false at the root or when relisting fails; the exception is printed, not thrown.
	 */
	public boolean back(){
		boolean result = false;
		try {
			if(!currentPath.equals(root)){
				list(parentPath); result = true;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	//Create list of all files/directories of the current path passed in
    public void list(String dirPath){
    	Log.v("-- list: ", dirPath);
    	currentPath = dirPath;
    	path.clear();
    	dirsMap.clear();
    	dirsPathMap.clear();
    	filesMap.clear();
    	filesPathMap.clear();
    	
    	File file = new File(dirPath);
    	File[] files = file.listFiles(filter);
    	// A path that is not a readable directory leaves every list empty, though currentPath
    	// already points to it.
    	if(files == null) return;
    	
    	if (!dirPath.equals(root)){
    		parentPath = file.getParent();
        }
 
    	for (File entry : files) {
    		String filename = entry.getName();
			if(entry.isDirectory()){
    			dirsMap.put(filename, filename);
    			dirsPathMap.put(filename, entry.getPath());
   			} else {
   				// File names are shown lower-cased. For B.wav and a.wav the keys become a.wav NUL
   				// a.wav and b.wav NUL B.wav, so they sort as a.wav, b.wav.
   				filename = filename.toLowerCase(Locale.ENGLISH);
   				String key = filename + "\0" + entry.getName(); // sorted as lower case, kept apart by case
   				filesMap.put(key, filename);
   				filesPathMap.put(key, entry.getPath());
   			}
		}
    	
    	path.addAll( dirsPathMap.values() );
    	path.addAll( filesPathMap.values() );
    }
    
    public Collection<String> getDirectoryList(){
    	return dirsMap.values();
    }
    
    public Collection<String> getFileList(){
    	return filesMap.values();
    }
    
    public String getCurrentPath(){
		return currentPath;
    }
    
	public String getFilePath(int position){
		return path.get(position);
	}
}
