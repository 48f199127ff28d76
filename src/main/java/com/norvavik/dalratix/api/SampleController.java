/*
 * Actions a sample browser calls: assign, replace, add or preview samples, unpack zip packs,
 * remember the browsed path and show messages.
 */
package com.norvavik.dalratix.api;

public interface SampleController {
	public void assign(int position);
	public void replaceSample(int position);
	public void addSample(String filename);
	public void preview(int position);
	public void preview(String filename);
	public void extractZip(String filename);
	public void saveCurrentPath(String path);
	public String getCurrentPath();
	public void openFileManager();
	public void showMessage(int resId);
}
