/*
 * Builds the dialog that offers the tutorial, with yes, later and no-thanks buttons. All three
 * buttons report to the single listener given to newInstance.
 */
package com.norvavik.dalratix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dalratix.tiw.R;

/**
 * This class is in charge of showing "show tutorial" dialog.
 */
public class TutorialDialogFragment extends DialogFragment {
	
	DialogInterface.OnClickListener mListener;
		   
	// don't use constructor, use this instead:
    public static TutorialDialogFragment newInstance(DialogInterface.OnClickListener listener) {
    	TutorialDialogFragment df = new TutorialDialogFragment();
    	df.mListener = listener;
        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(R.string.tutorial_title);
        builder.setMessage(R.string.tutorial_text);

        // All three buttons share one listener, which tells them apart by the button id passed to
        // its onClick.
        builder.setPositiveButton(R.string.yes, mListener);
        builder.setNeutralButton(R.string.tutorial_later, mListener);
        builder.setNegativeButton(R.string.tutorial_nothanks, mListener);

        return builder.create();
    }
    
}
