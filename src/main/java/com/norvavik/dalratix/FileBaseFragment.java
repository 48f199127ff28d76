/*
 * Base for fragments that browse the external storage directory as a list. Once the activity
 * exists, a FileExplorer rooted there and a SimpleAdapter over mData are built, binding each row's
 * "key" and "image" entries to its text and icon views. getDir lists a path and rebuilds mData
 * with directories first, then files; reload shows the current path and refreshes the adapter.
 */
package com.norvavik.dalratix;

import android.os.Bundle;
import android.os.Environment;
import android.widget.SimpleAdapter;

import com.norvavik.dalratix.api.FileExplorer;
import com.dalratix.tiw.R;

import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class FileBaseFragment extends BaseFragment {

	FileExplorer mFileExplorer;
	SimpleAdapter mAdapter;
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String root = Environment.getExternalStorageDirectory().getPath();
		mFileExplorer = new FileExplorer(root);
		
		mAdapter = new SimpleAdapter(getActivity(),
									 mData,
									 R.layout.file_dialog_row,
									 new String[] { "key", "image" }, 
									 new int[] { R.id.fdrowtext, R.id.fdrowimage });		
	}
	
	/**
	 * The list is rebuilt and redrawn only when the explorer could step back.
	 */
	protected void back() {
		if (mFileExplorer.back()) {
			getDir(mFileExplorer.getCurrentPath());
			reload();
		}
	}
	
	@Override
	public void reload() {
        // Failures are swallowed, such as a null explorer or adapter when called before
        // onActivityCreated.
        try {
			showCurrentPath(mFileExplorer.getCurrentPath());
			mAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
        	// ignore
        }		
	}
	
	public void getDir(String dirPath) {
		mFileExplorer.list(dirPath);
		mData.clear();
		
		for (String dir : mFileExplorer.getDirectoryList()) {
			addItem(dir, R.drawable.folder);
		}

		for (String filename : mFileExplorer.getFileList()) {
			int icon = R.drawable.file;
			// Matching is case-sensitive and has no dot, so "A.WAV" gets the plain file icon;
			// "aiff" is tested separately because it does not end in "aif".
			if (filename.endsWith("aif") || filename.endsWith("aiff")) {
				icon = R.drawable.file_aif;
			} else if (filename.endsWith("wav")) {
				icon = R.drawable.file_wav;
			} else if (filename.endsWith("zip")) {
				// Zip files get the folder icon.
				icon = R.drawable.folder;
			}
			addItem(filename, icon);
		}
	}
	
	protected void addItem(String fileName, int imageId) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("key", fileName);
		item.put("image", imageId);
		mData.add(item);
	}

	public abstract void showCurrentPath(String currentPath);

	public void setFileFilter(FileFilter fileFilter) {
		mFileExplorer.setFileFilter(fileFilter);
	}
	
	public String getCurrentPath() {
		return mFileExplorer.getCurrentPath();
	}
	
	public String getFilePath(int position) {
		return mFileExplorer.getFilePath(position);
	}
}
