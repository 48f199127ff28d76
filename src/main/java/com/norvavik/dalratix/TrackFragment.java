/*
 * Lists folders plus .groove and .zip files, starting in the app's songs directory, and lets the
 * user manage them. Tapping a folder opens it; tapping a zip asks for confirmation and then unzips
 * it into the songs directory on a background thread; tapping any other file hands it to the host
 * activity to load and goes back one screen. A long press selects a row for the remove button,
 * which deletes that file and rebuilds the listing. The list itself, its data and its adapter come
 * from FileBaseFragment, and the filter and starting directory are set once the activity exists.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavik.dalratix.api.AppController;
import com.norvavik.dalratix.api.UnzipRunnable;
import com.dalratix.tiw.R;

import java.io.File;
import java.io.FileFilter;

/**
 * This class shows list of user's track files in external storage
 * and provides download/remove buttons for track management
 */
public class TrackFragment extends FileBaseFragment {

	AppController mController;
	
	/**
	 * Called when a fragment is first attached to its activity.
	 */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	// The host must implement AppController, which receives load requests and user
        	// messages; any other activity fails attach.
        	mController = (AppController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }
    
	View mBack;
	Button mRemove;
	TextView mPathView;
	ListView mListView;
	
	/**
	 * Row picked for removal, or -1 when none is picked.
	 */
	int mSelected = -1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frag_tracks, container, false);
		
		// init UI:
		mBack = view.findViewById(R.id.back);
		mBack.setOnClickListener(onClickListener);
		view.findViewById(R.id.download).setOnClickListener(onClickListener);
		
		mRemove = (Button) view.findViewById(R.id.remove);
		mRemove.setOnClickListener(onClickListener);
		mRemove.setEnabled(false);
		
		mPathView = (TextView) view.findViewById(R.id.path);
		mListView = (ListView) view.findViewById(R.id.list);
		// Returning true consumes the long press so it does not also count as a tap; the row is
		// then marked and removal becomes possible.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("-- onItemLongClick set: ", position, " : ", getFilePath(position));
				view.setSelected(true);
				mSelected = position;
				mRemove.setEnabled(true);
				return true;
			}
			
		});
		
		// Without readable storage a toast is shown and the back button is disabled.
		boolean readable = Utils.isExternalStorageReadable();
		mBack.setEnabled(readable);
		if( !readable ) {
			Toast.makeText(getActivity(), R.string.error_mount, Toast.LENGTH_LONG).show();
		}
		
		return view;
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.back:
				back();
				break;
			case R.id.download:
				download();
				break;	
			case R.id.remove:
				// The range check ignores a selection that no longer fits the current rows, for
				// example after the listing has shrunk.
				if( mSelected >= 0 && mSelected < mData.size() ) {
					String filename = getFilePath(mSelected);
					File file = new File(filename);
					file.delete();
					getDir(getCurrentPath()); // re-list: the explorer's paths follow the rows
					mAdapter.notifyDataSetChanged();
					mSelected = -1;
				}
				// Remove is disabled after every press, so the user has to long-press a row again
				// before deleting another file.
				mRemove.setEnabled(false);
				break;
			}
		}
	};

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, 	View view, int position, long id) {
			String filepath = getFilePath(position);			
			File file = new File(filepath);
			
			// clicked on dir:
		    if( file.isDirectory() ) {
		    	// Unreadable folders are not opened; the user gets a message instead.
		    	if( file.canRead() ) {
		            getDir(filepath);
		            reload();
		    	} else {
		    		mController.showMessage(R.string.cant_read_folder);
		    	}
		    	
		    // clicked on file:
		    } else {
		    	String ext = Utils.extractExt(filepath);
		    	// The extension test ignores case, so "Pack.ZIP" also goes to the unzip prompt.
		    	if( ext.equalsIgnoreCase("zip") ) {
		    		extractZip(filepath);
		    	} else {
		    		view.setSelected(true);
		    		// The track is handed to the controller before the back stack is popped,
		    		// returning to the previous screen.
		    		mController.loadTrack(filepath);
		    		
		    		// back to main screen:
			        getFragmentManager().popBackStack();
		    	}
		    } 
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// The listener and the base class's adapter are connected to the list view here, after the
		// view has been created.
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setAdapter(mAdapter);
		
		this.setFileFilter(new FileFilter() {
			// Folders always pass the filter, while files pass only with a groove or zip extension
			// in any case: "Beat.GROOVE" and "pack.zip" are shown, "notes.txt" is hidden.
			private final String[] supported = {"groove", "zip"};
			@Override
			public boolean accept(File file) {
				boolean display = false;
				if (file.isDirectory()) {
					display = true;
	    		} else {
		    		String ext = Utils.extractExt(file.getName());
		    		for( String str : supported) {
		    			if( ext.equalsIgnoreCase(str) ) {
		    				display = true;
		    				break;
		    			}
		    		}
	    		}
				return display;
			}
		});
					
		String path = Utils.getAppDirectory("songs");
		getDir(path);
		reload();
	}
	
	@Override
	public void onPause() {
		// The unzip dialog is found by the same "unzip" tag that extractZip uses and is closed
		// when the fragment pauses.
		DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("unzip");
		if( df != null ) {
			df.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public void showCurrentPath(String path) {
    	mPathView.setText(path);
    }
	
    @Override
    protected void addItem(String title, int image) {
    	// Only .groove names lose their extension, so "loop.groove" appears as "loop" while
    	// "pack.zip" keeps its full name.
    	super.addItem(Utils.extractExt(title).equalsIgnoreCase("groove") ? Utils.trimExt(title) : title, image);
    }


	/**
	 * Path of the zip awaiting confirmation, set by extractZip and read by extract when the
	 * dialog's button is pressed.
	 */
	String mZippedFile;
	void download() {
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/music/"));
		startActivity(browser);
	}

	void extract() {
	    String dir = Utils.getAppDirectory("songs");
	    // Unzipping runs on a new thread so the UI thread is not blocked.
	    new Thread(new UnzipRunnable(mZippedFile, dir)).start();
	}
	
	public void extractZip(String zippedFile) {
		mZippedFile = zippedFile;
		UnzipDialogFragment df = UnzipDialogFragment.newInstance(new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
				extract();
			}}, R.string.unzip_grooves);
		df.show(getFragmentManager(), "unzip");
	        
	}

	
}
