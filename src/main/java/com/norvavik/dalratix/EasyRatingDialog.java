/*
 * Counts launches in the "rating" shared preferences and shows a three-button rate prompt once the
 * count reaches LAUNCHES, unless a "rated" or "never" flag is set. Callers call onStart on each
 * launch and showIfNeeded where the prompt may appear. A ConditionTrigger, when set, replaces the
 * built-in check. The dialog's answers write back to the same preferences, and rating opens the
 * store page for this package.
 */
package com.norvavik.dalratix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dalratix.tiw.R;

/**
 * The app's "rate this app" prompt: due after a few launches, unless already rated or refused.
 */
public class EasyRatingDialog {

	public interface ConditionTrigger {
		boolean shouldShow();
	}

	/**
	 * With 5, the prompt is first due on the fifth counted launch, and again five launches after
	 * each "later".
	 */
	static final int LAUNCHES = 5;

	Context mContext;
	SharedPreferences mPreferences;
	ConditionTrigger mConditionTrigger;

	public EasyRatingDialog(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences("rating", 0);
	}

	public void setConditionTrigger(ConditionTrigger trigger) {
		mConditionTrigger = trigger;
	}

	/** Counts a launch. */
	public void onStart() {
		mPreferences.edit().putInt("launches", mPreferences.getInt("launches", 0) + 1).commit();
	}

	public boolean shouldShow() {
		return !mPreferences.getBoolean("rated", false) && !mPreferences.getBoolean("never", false)
				&& mPreferences.getInt("launches", 0) >= LAUNCHES;
	}

	public void showIfNeeded() {
		// A set trigger fully replaces shouldShow, so the rated and never flags are then not read
		// here.
		boolean show = (mConditionTrigger != null) ? mConditionTrigger.shouldShow() : shouldShow();
		if (show) {
			show();
		}
	}

	void show() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The flag is committed before leaving for the store, so the prompt stays off
					// even if the user backs out there.
					mPreferences.edit().putBoolean("rated", true).commit();
					rate();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					mPreferences.edit().putBoolean("never", true).commit();
					break;
				default: // later: count the launches again
					mPreferences.edit().putInt("launches", 0).commit();
					break;
				}
			}
		};
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate_now, listener)
				.setNeutralButton(R.string.tutorial_later, listener)
				.setNegativeButton(R.string.tutorial_nothanks, listener)
				.show();
	}

	void rate() {
		String id = mContext.getPackageName();
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
		}
	}
}
