package com.norvavik.dalratix;

import android.support.v4.app.DialogFragment;

/**
 * A dialog kept across a configuration change, as the fragments that show it are, so that it goes on with the
 * pattern, channel and listener it was made with.
 */
public class RetainedDialogFragment extends DialogFragment {

	public RetainedDialogFragment() {
		// Keeps this instance, with the fields its subclasses set, across a configuration change.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// the old window's dismissal must not dismiss the fragment, which shows a new one
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
