/*
 * Builds a yes/no alert from a message resource id; yes passes the click to the listener given to
 * newInstance, and no only dismisses.
 */
package com.norvavik.dalratix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalratix.tiw.R;

/**
 * Asks whether a zip pack should be unpacked; yes calls the listener.
 */
public class UnzipDialogFragment extends RetainedDialogFragment {

	DialogInterface.OnClickListener mListener;
	int mMessage;

	/**
	 * The listener is kept in a field, not in arguments, and the retained instance keeps it across
	 * rotation.
	 */
	public static UnzipDialogFragment newInstance(DialogInterface.OnClickListener listener, int messageResId) {
		UnzipDialogFragment df = new UnzipDialogFragment();
		df.mListener = listener;
		df.mMessage = messageResId;
		return df;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(mMessage);
		builder.setPositiveButton(R.string.yes, mListener);
		builder.setNegativeButton(R.string.no, null);
		return builder.create();
	}
}
