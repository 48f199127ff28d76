/*
 * Lists the current track's samples, each with an icon chosen from its file extension. A tap
 * assigns the sample through the controller, or previews it while the preview toggle is on. A long
 * press selects a row and enables remove and replace. Remove deletes from Track and rebuilds the
 * list. Replace and add hand control to the controller, which opens the file browser. The
 * controller is taken from the activity in onAttach, and reload runs once the activity exists.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.norvavik.dalratix.api.SampleController;
import com.dalratix.tiw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SampleListFragment extends BaseFragment {

	SampleController mController;

	ListView mListView;

	boolean mPreviewEnabled;

	/**
	 * Row chosen by the last long press; -1 means no row is selected.
	 */
	int mSelectedItem = -1;

	Button mRemove;
	Button mReplace;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("-- SampleListFragment creating...");
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.frag_samples, container, false);
		layout.findViewById(R.id.add).setOnClickListener(menuClickListener);
		layout.findViewById(R.id.preview).setOnClickListener(menuClickListener);
		layout.findViewById(R.id.download).setOnClickListener(menuClickListener);
		mRemove = (Button) layout.findViewById(R.id.remove);
		// Remove and replace stay disabled until a long press selects a row.
		mRemove.setEnabled(false);
		mRemove.setOnClickListener(menuClickListener);
		mReplace = (Button) layout.findViewById(R.id.replace);
		mReplace.setEnabled(false);
		mReplace.setOnClickListener(menuClickListener);

		mListView = (ListView) layout.findViewById(R.id.list);
		mListView.setOnItemClickListener(sampleClickListener);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("-- onItemLongClick set: ", position);
				view.setSelected(true);
				mSelectedItem = position;
				mRemove.setEnabled(true);
				mReplace.setEnabled(true);
				// Returning true consumes the long press, so the item click listener does not also
				// fire for it.
				return true;
			}
		});
		mListView.setSelector(android.R.color.darker_gray);
		// The empty view is shown in place of the list while the track has no samples.
		mListView.setEmptyView(layout.findViewById(R.id.emptyList));
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mController = (SampleController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reload();
	}

	protected void preview(View v) {
		mPreviewEnabled = !mPreviewEnabled;
		v.setSelected(mPreviewEnabled);
	}

	boolean isPreviewOn() {
		return mPreviewEnabled;
	}

	AdapterView.OnItemClickListener sampleClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			// Preview mode plays the sample by its list position; otherwise the position is
			// assigned to the channel the activity was opened for.
			if (isPreviewOn()) {
				mController.preview(position);
			} else {
				mController.assign(position);
			}
		}
	};

	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.preview:
				preview(v);
				break;
			case R.id.download:
				Intent browser = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://audio-app.example/samples/"));
				try {
					startActivity(browser);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case R.id.add:
				mController.openFileManager();
				break;
			case R.id.remove:
				// With no selection the button does nothing. After a delete the buttons are
				// disabled again, the list is rebuilt and the selection is cleared, since it
				// pointed at the removed row.
				if (mSelectedItem != -1) {
					Track.instance().deleteSample(mSelectedItem);
					mRemove.setEnabled(false);
					mReplace.setEnabled(false);
					reload();
					mSelectedItem = -1;
				}
				break;
			case R.id.replace:
				// The activity stores this index and opens the file browser.
				mController.replaceSample(mSelectedItem);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean allowBackPressed() {
		return true;
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void reload() {
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// A new adapter is built on every call; "key" fills the row text and "image" fills the row
		// icon.
		SimpleAdapter fileList = new SimpleAdapter(getActivity(), data, R.layout.file_dialog_row, new String[] {
				"key","image"}, new int[] {R.id.fdrowtext, R.id.fdrowimage});
		Track t = Track.instance();
		String sample;
		int icon;
		String ext;
		for (int i = 0, count = t.getSampleCount(); i < count; i++) {
			icon = R.drawable.file;
			sample = t.getSampleName(i);
			ext = Utils.extractExt(sample);
			// The extension is compared ignoring case. For example, "Kick.WAV" gets the wav icon,
			// "pad.aiff" the aif icon, and "hat.mp3" the generic file icon.
			if (ext.equalsIgnoreCase("wav"))
				icon = R.drawable.file_wav;
			else if (ext.equalsIgnoreCase("aif") || ext.equalsIgnoreCase("aiff"))
				icon = R.drawable.file_aif;
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("key", sample);
			item.put("image", icon);
			data.add(item);
		}
		// The rows are filled before the adapter is attached, so the list shows them all at once.
		mListView.setAdapter(fileList);
	}
}
