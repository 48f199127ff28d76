/*
 * Hands a finished track to the SoundCloud app through a share intent. When no app answers that
 * intent, it shows a dialog offering the app's market page. share fills the intent with the file,
 * title, description, public flag, genre and tags. The install dialog lives in a nested fragment
 * so the support fragment manager can show and restore it.
 */
package com.norvavik.dalratix.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.dalratix.tiw.R;

import java.io.File;

public class Soundcloud {
	
	static final Uri MARKET_URI = Uri.parse("market://details?id=com.soundcloud.android");
	
	FragmentActivity mActivity;
	
	public Soundcloud(FragmentActivity a){
		mActivity = a;
	}
	
	public void share(final String filename, final String title){
		try{
			Intent intent = new Intent("com.soundcloud.android.SHARE")
			.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)))
			.putExtra("com.soundcloud.android.extra.title", title)
			.putExtra("com.soundcloud.android.extra.description", "Track made with DalraTix app (http://beatapp.example).")
			.putExtra("com.soundcloud.android.extra.public", true)
			.putExtra("com.soundcloud.android.extra.genre", "beat")
			.putExtra("com.soundcloud.android.extra.tags", new String[] { "track", "beat", "groove", "dalratix", "soundcloud:source=DalraTix", "soundcloud:created-with-client-id=YOUR_SOUNDCLOUD_CLIENT_ID" });
			// Request code 1 is what the activity receives in onActivityResult for this share.
			mActivity.startActivityForResult(intent, 1);
		} catch(ActivityNotFoundException e){
			// Reached when no installed activity handles the share action.
			showSoundcloudInstallDialog();
		}
	}
	
	public void showSoundcloudInstallDialog() {
        final String TAG = "soundcloud-install";
        // The tag names the fragment in the manager; each call shows a new instance.
        DialogFragment dialog = InstallDialogFragment.newInstance();
        dialog.show(mActivity.getSupportFragmentManager(), TAG);
    }
	
	/**
	 * True only when the package is installed with version code 22 or above. A missing package
	 * raises NameNotFoundException and gives false.
	 */
	public boolean isCompatibleSoundCloudInstalled() {
        final String APP_PACKAGE = "com.soundcloud.android";
        final int MIN_VERSION = 22;
 
        try {
            PackageManager pm = mActivity.getPackageManager();
            PackageInfo currentInstalledAppInfo =
                    pm.getPackageInfo(APP_PACKAGE, PackageManager.GET_META_DATA);
            return ((currentInstalledAppInfo != null) &&
                    (currentInstalledAppInfo.versionCode >= MIN_VERSION));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
	
	/**
	 * Static and nested, so the framework can recreate it from its public no-argument constructor
	 * after a configuration change.
	 */
	public static class InstallDialogFragment extends DialogFragment {
        public static DialogFragment newInstance() {
            DialogFragment dialogFragment = new InstallDialogFragment();
            return dialogFragment;
        }
 
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sc_app_not_found);
            builder.setMessage(R.string.sc_app_not_found_message);
            // Yes opens the store page. If no store app handles it, the exception is swallowed and
            // the dialog simply closes.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent market = new Intent(Intent.ACTION_VIEW, MARKET_URI);
                    try {
                        startActivity(market);
                    } catch (ActivityNotFoundException anfe) {
                    }
                }
            });
 
            // No cancels the dialog without further action.
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            return builder.create();
        }
    }
}
