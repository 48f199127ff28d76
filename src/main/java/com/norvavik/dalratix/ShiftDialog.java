/*
 * Dialog that picks a shift amount between -15 and 15 and applies it to one pattern channel of the
 * shared track. The minus button, the plus button and the text field all go through setShift,
 * which clamps the value, enables or disables the buttons at the limits and writes the value back
 * into the field. Apply calls Track.shift with the stored pattern id, channel and amount, notifies
 * the listener so the caller can redraw, then dismisses.
 */
package com.norvavik.dalratix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalratix.tiw.R;

public class ShiftDialog extends RetainedDialogFragment {
	
	public interface OnShiftListener {
		public void onReload();
	}
	
	OnShiftListener mOnShiftListener;
	
	/**
	 * mChan defaults to -1 and mShift to 0 until newInstance or setShift change them.
	 */
	int mPid = 0, mChan = -1, mShift = 0;
	
	Button mPlus, mMinus;
	EditText mEdit;
    
    static public ShiftDialog newInstance(OnShiftListener listener, int pid, int chan) {
    	ShiftDialog d = new ShiftDialog();
    	d.mOnShiftListener = listener;
    	d.mPid = pid;
    	d.mChan = chan;
	    return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.shift_dialog, null);
        builder.setView(view);
        
        mMinus = (Button) view.findViewById(R.id.minus);
        mMinus.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setShift(mShift - 1);
			}
		});
        
        mPlus = (Button) view.findViewById(R.id.plus);
        mPlus.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setShift(mShift + 1);
			}
		});
        
        mEdit = (EditText) view.findViewById(R.id.shift);
        // On the keyboard's done action, text that does not parse as an integer keeps the current
        // shift; returning false lets the default done handling run as well.
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
			    {
			      String value = mEdit.getText().toString();
			      int shift = mShift;
			      try {
			    	  shift = Integer.valueOf(value);
			      } catch (Exception e) {}
			      setShift(shift);
			    }
				return false;
			}
		});

        Button apply = (Button) view.findViewById(R.id.apply);
        apply.setOnClickListener(new Button.OnClickListener() {
        	@Override
			public void onClick(View v) {
					Track.instance().shift(mPid, mChan, mShift);
					if (mOnShiftListener != null) {
						mOnShiftListener.onReload();
					}
					dismiss();
			}
		});
        
        // Fills the field and button states at creation; setShift touches mPlus, mMinus and mEdit,
        // so it must run after they are looked up.
        setShift(mShift);
        
        return builder.create();
    }
    
    /**
     * Clamps to the range -15 to 15; e.g. typing 40 stores 15, disables plus and rewrites the
     * field as 15.
     */
    void setShift(int shift) {
    	mShift = shift;
    	if (mShift < - 15)
    		mShift = -15;
    	if (mShift > 15)
    		mShift = 15;
    	mPlus.setEnabled(mShift < 15);
    	mMinus.setEnabled(mShift > -15);
    	mEdit.setText(Integer.toString(mShift));
    }
}
