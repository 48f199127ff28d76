/*
 * Lets the user set the shared Track's tempo in beats per minute through minus and plus buttons, a
 * seek bar and a text field. Every route ends in setTempo, which clamps to 20..400 and keeps
 * mTempo, the text, the seek bar and Track.instance() in step. The seek bar holds tempo minus 20,
 * so progress 0..380 covers the range. The listener given to newInstance runs on dismiss unless
 * close() cleared it first.
 */
package com.norvavik.dalratix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalratix.tiw.R;

public class BpmDialog extends DialogFragment {
	
	EditText mEdit;
	SeekBar mSeek;
	int mTempo = 0;
	
	DialogInterface.OnDismissListener mOnDismissListener;
	
	/**
	 * The listener is kept in a plain field, not in fragment arguments.
	 */
	public static BpmDialog newInstance(DialogInterface.OnDismissListener onDismissListener) {
		BpmDialog d = new BpmDialog();
		d.mOnDismissListener = onDismissListener;
		return d;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View view = inflater.inflate(R.layout.bpm_dialog, null);
	    init(view);

	    builder.setView(view);
	    
	    return builder.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	public void init(View view) {
		view.findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
			// Minus and plus step from the Track's current tempo, not from mTempo.
			@Override
			public void onClick(View v) {
				int tempo = Track.instance().getTempo();
				setTempo(tempo - 1, true);
			}
		});
		
		view.findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tempo = Track.instance().getTempo();
				setTempo(tempo + 1, true);
			}
		});
		
		mEdit = (EditText)view.findViewById(R.id.bpm);
		mSeek = (SeekBar)view.findViewById(R.id.seekBar);
		// tempo range is 20..400 bpm
		mSeek.setMax(380);
		
		mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// Progress is offset by 20, so progress 100 gives setTempo(120, false).
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// update the tempo without moving the seek bar again
				setTempo(progress + 20, false);
			}
		});
		
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Integer.valueOf throws on empty or non-numeric text; the catch then puts
					// back the last valid mTempo and leaves the dialog open.
					try {
						String value = mEdit.getText().toString();
						int tempo = Integer.valueOf(value);
						setTempo(tempo, true);
						BpmDialog.this.dismiss();
					} catch (Exception e) {
						mEdit.setText("" + mTempo);
					}
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});
		
		mEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEdit.clearFocus();
				mEdit.selectAll();
			}
		});
		
		// mTempo is set before the seek bar moves, so the onProgressChanged call that setProgress
		// raises finds the same tempo and does nothing.
		mTempo = Track.instance().getTempo();
		mEdit.setText("" + mTempo);
		mSeek.setProgress(mTempo - 20);
		mEdit.selectAll();
	}
	
	/**
	 * Out-of-range input is clamped, so 500 becomes 400 and 5 becomes 20.
	 */
	void setTempo(int tempo, boolean updateSeek) {
		if (tempo < 20) {
			tempo = 20;
		} else if (tempo > 400) {
			tempo = 400;
		}
		
		// The equality check ends the loop where setProgress calls onProgressChanged, which calls
		// setTempo again with the same value.
		if (mTempo != tempo) {
			mTempo = tempo;
			mEdit.setText("" + tempo);
			mEdit.selectAll();
			if (updateSeek) {
				mSeek.setProgress(tempo - 20);
			}
			Track.instance().setTempo(tempo);
		}
	}
	
	/**
	 * Clearing the listener first means dismiss() does not notify it.
	 */
	public void close() {
		mOnDismissListener = null;
		dismiss();
	}
}
