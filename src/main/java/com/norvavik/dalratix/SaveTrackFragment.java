/*
 * Collects a name, one of four output formats and a share flag, and passes them to the activity's
 * AppController.saveTrack. The name field is filled from the controller's track title in reload,
 * once both the view and the controller exist. The format buttons act like radio buttons. The
 * share box is usable only when the first format is not selected.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norvavik.dalratix.api.AppController;
import com.dalratix.tiw.R;

public class SaveTrackFragment extends BaseFragment {

	AppController mController;

	CheckBox shareCheckBox;

	EditText nameTextView;

	/**
	 * A button's index is the format code passed to saveTrack, in the order of the id array in
	 * onCreateView.
	 */
	Button[] formatButton = new Button[4];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_save, container, false);
		int[] id = new int[] {R.id.format_gm, R.id.format_wav, R.id.format_ogg, R.id.format_flac};
		for (int i = 0; i < formatButton.length; i++) {
			formatButton[i] = (Button) layout.findViewById(id[i]);
			formatButton[i].setOnClickListener(onClickListener);
		}
		// The first format starts selected, which is why the share box starts disabled.
		formatButton[0].setSelected(true);

		shareCheckBox = (CheckBox) layout.findViewById(R.id.soundcloud);
		shareCheckBox.setEnabled(false);
		shareCheckBox.setChecked(false);
		nameTextView = (EditText) layout.findViewById(R.id.name);
		layout.findViewById(R.id.save).setOnClickListener(onClickListener);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reload();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mController = (AppController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void reload() {
		// reload may be called before the view is built or the activity attached, so it does
		// nothing until both exist.
		if (nameTextView != null && mController != null) {
			nameTextView.setText(mController.getTrackTitle());
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.format_gm:
			case R.id.format_wav:
			case R.id.format_ogg:
			case R.id.format_flac:
				// Clearing all the buttons before selecting the tapped one keeps exactly one
				// format selected.
				for (Button button : formatButton)
					button.setSelected(false);
				v.setSelected(true);
				// For example, choosing format_wav enables sharing, and going back to format_gm
				// disables it again.
				shareCheckBox.setEnabled(!formatButton[0].isSelected());
				break;
			case R.id.save:
				save();
				break;
			default:
				break;
			}
		}
	};

	void save() {
		String filename = nameTextView.getText().toString();
		// An empty name saves nothing and shows no message.
		if (!filename.isEmpty()) {
			// A box left checked but disabled counts as not sharing, so format 0 never shares.
			boolean share = shareCheckBox.isEnabled() && shareCheckBox.isChecked();
			int format = 0;
			// Falls back to 0 when none of buttons 1 to 3 is selected.
			if (formatButton[1].isSelected())
				format = 1;
			else if (formatButton[2].isSelected())
				format = 2;
			else if (formatButton[3].isSelected())
				format = 3;
			Log.d("-- save format: ", format);
			mController.saveTrack(filename, format, share);
		}
	}
}
