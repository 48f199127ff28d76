/*
 * Lets the user browse folders and pick a sample file for the hosting activity, which must
 * implement SampleController. onAttach stores the controller, and onActivityCreated installs the
 * list adapter and filter before it loads the controller's starting folder, so that order must
 * hold. A tap on a folder opens it. A tap on a zip file asks to unzip it. A tap on any other file
 * previews it or adds it, depending on the preview toggle. mZippedFile carries the zip path from
 * the tap to the dialog's confirm callback.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavik.dalratix.api.SampleController;
import com.norvavik.dalratix.api.SampleFilter;
import com.dalratix.tiw.R;

import java.io.File;

public class SampleFileFragment extends FileBaseFragment {

	SampleController mController;

	/**
	 * Flipped by the preview button; while true, tapping a non-zip file previews it instead of
	 * adding it.
	 */
	boolean mPreviewEnabled;

	/**
	 * Path of the zip most recently tapped, read later by the unzip dialog's click listener.
	 */
	String mZippedFile;

	ListView mListView;

	View mBack;

	TextView mPathView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("-- SampleFileFragment creating...");
		View layout = inflater.inflate(R.layout.frag_files, container, false);
		mBack = layout.findViewById(R.id.back);
		mBack.setOnClickListener(menuClickListener);
		layout.findViewById(R.id.preview).setOnClickListener(menuClickListener);
		layout.findViewById(R.id.download).setOnClickListener(menuClickListener);
		mPathView = (TextView) layout.findViewById(R.id.path);
		mListView = (ListView) layout.findViewById(R.id.list);
		// Storage readability is checked once, at view creation, to decide whether the back button
		// can be used.
		mBack.setEnabled(Utils.isExternalStorageReadable());
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails unless the activity implements SampleController; the rethrown exception
			// carries only the activity's toString.
			mController = (SampleController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setOnItemClickListener(sampleClickListener);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		mListView.setAdapter(mAdapter);
		// The filter is set before the first folder is loaded below.
		setFileFilter(new SampleFilter());

		// With SampleListActivity this is the saved browsing folder, or the app's samples
		// directory when none is saved or it no longer exists.
		String path = mController.getCurrentPath();
		getDir(path);
		reload();
	}

	@Override
	public void onPause (){
		// Dismisses the dialog that extractZip shows under the same "unzip" tag, so it is not left
		// showing while paused.
		DialogFragment unzip = (DialogFragment) getFragmentManager().findFragmentByTag("unzip");
		if (unzip != null) {
			unzip.dismiss();
		}
		super.onPause();
	}

	protected void preview(View v) {
		mPreviewEnabled = !mPreviewEnabled;
		// The button's selected state mirrors the flag, so it shows as toggled while preview is
		// on.
		v.setSelected(mPreviewEnabled);
	}

	void download() {
		Intent browser = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://audio-app.example/samples/"));
		try {
			startActivity(browser);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	boolean isPreviewOn() {
		return mPreviewEnabled;
	}

	@Override
	public void showCurrentPath(String path) {
		mPathView.setText(path);
	}


	AdapterView.OnItemClickListener sampleClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			String filepath = getFilePath(position);
			Log.d("-- filepath: ", filepath);
			File file = new File(filepath);
			// on files/folder click
			if (file.isDirectory()) {
				// A folder that cannot be read shows a message and leaves the current listing
				// unchanged.
				if (file.canRead()) {
					getDir(filepath);
					reload();
				} else {
					mController.showMessage(R.string.cant_read_folder);
				}
			} else {
				// The extension is compared ignoring case, so "kit.ZIP" also goes to extraction;
				// zip files are never previewed or added.
				if (Utils.extractExt(filepath).equalsIgnoreCase("zip")) {
					extractZip(filepath);
				} else if (isPreviewOn()) {
					mController.preview(filepath);
				} else {
					v.setSelected(true);
					// The current folder is saved before the add, so the browser opens here next
					// time.
					mController.saveCurrentPath(getCurrentPath());
					mController.addSample(filepath);
				}
			}
		}
	};

	public void extractZip(String filepath) {
		mZippedFile = filepath;
		// The listener does not check which, so any click it receives starts extraction of
		// mZippedFile.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mController.extractZip(mZippedFile);
			}
		};
		DialogFragment df = UnzipDialogFragment.newInstance(listener, R.string.unzip_samples);
		// The tag must match the lookup in onPause.
		df.show(getFragmentManager(), "unzip");
	}

	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on the clicked view's id; ids other than these three are ignored.
			switch (v.getId()) {
			case R.id.back:
				back();
				break;
			case R.id.preview:
				preview(v);
				break;
			case R.id.download:
				download();
				break;
			default:
				break;
			}
		}
	};
}
