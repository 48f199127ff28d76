/*
 * Hosts the sample list and the file browser in one container and implements the SampleController
 * callbacks that both use. The list fragment is added on first creation. showFragment adds the
 * browser on top of it on the back stack. When the back stack changes, mCurrentFragment is re-read
 * and reloaded. Playback, preview stop and adding a file are sent to MainService as intents. An
 * add carries mSelectedSample and a ServiceResultReceiver, and a reply that is not a failure
 * clears the selection and pops back to the list. The browser's folder is kept in the activity's
 * preferences.
 */
package com.norvavik.dalratix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.norvavik.dalratix.api.SampleController;
import com.norvavik.dalratix.api.UnzipRunnable;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dalratix.tiw.R;

import java.io.File;

public class SampleListActivity extends FragmentActivity implements SampleController {

	/**
	 * The fragment shown in the content area; back presses are routed to it, and showFragment and
	 * the back stack listener keep it current.
	 */
	BaseFragment mCurrentFragment;

	EasyRatingDialog mEasyRatingDialog;

	/**
	 * Stays -1 unless replaceSample stored a list index; sent with each add request and reset to
	 * -1 after a result other than -1.
	 */
	int mSelectedSample = -1;

	private ServiceResultReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_samples);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the content fragment, so the
		// list is only added the first time and otherwise the restored one is adopted.
		if (fm.findFragmentById(R.id.content)==null){
			FragmentTransaction ft = fm.beginTransaction();
			mCurrentFragment = new SampleListFragment();
			ft.add(R.id.content, mCurrentFragment, "list");
			ft.commit();
		} else {
			mCurrentFragment = (BaseFragment) fm.findFragmentById(R.id.content);
		}
		FragmentManager.OnBackStackChangedListener listener =
				new FragmentManager.OnBackStackChangedListener() {
					public void onBackStackChanged() {
						// After a pop, the fragment now in the container becomes current and is
						// reloaded, so the list shows any sample just added.
						mCurrentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
						Log.d("-- onBackStackChanged: ", mCurrentFragment.getTag());
						mCurrentFragment.reload();
					}
				};
		fm.addOnBackStackChangedListener(listener);

		if (!Utils.isExternalStorageReadable()) {
			Toast.makeText(this, R.string.error_mount, Toast.LENGTH_LONG).show();
		}

		mEasyRatingDialog = new EasyRatingDialog(this);
		mEasyRatingDialog.setConditionTrigger(new EasyRatingDialog.ConditionTrigger() {
			@Override
			public boolean shouldShow() {
				// Wraps the dialog's own check so that an analytics event is sent each time it
				// decides to show.
				boolean shouldShow = mEasyRatingDialog.shouldShow();
				Log.d("-- EasyRatingDialog.shouldShow: ", shouldShow);
				if (shouldShow) {
					EasyTracker.getInstance(SampleListActivity.this).send(MapBuilder
							.createEvent("ui_action",     // Event category (required).
									"EasyRatingDialog",  // Event action (required).
									"shouldShow",   // Event label.
									null            // Event value.
							).build()
					);
				}
				return shouldShow;
			}
		});

		mReceiver = new ServiceResultReceiver(new Handler());
		mReceiver.setReceiver(new ServiceResultReceiver.Receiver() {
			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				// A result code of -1 is treated as a failed add and only shows a message; any
				// other code clears the selected index and returns to the list.
				if (resultCode == -1) {
					showMessage(R.string.bad_sample);
				} else {
					mSelectedSample = -1;
					openSampleList();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// A fragment that does not allow back gets the press itself. Otherwise any running preview
		// is stopped in the service before the normal back handling.
		if (!mCurrentFragment.allowBackPressed()) {
			mCurrentFragment.onBackPressed();
		} else {
			Intent intent = new Intent(this, MainService.class);
			intent.setAction("com.norvavik.dalratix.CMD_STOP_PREVIEW");
			startService(intent);
			super.onBackPressed();
		}
	}

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		mEasyRatingDialog.onStart();
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mEasyRatingDialog.showIfNeeded();
	}

	@Override
	public void onDestroy() {
		// Clears the callback so that results arriving after destruction are dropped by the null
		// check in ServiceResultReceiver.
		mReceiver.setReceiver(null);
		super.onDestroy();
	}

	/**
	 * Passed inside the add intent so the service can report back. Results are posted through the
	 * Handler created in onCreate, which runs them on the main thread.
	 */
	static final class ServiceResultReceiver extends ResultReceiver {
		private Receiver mReceiver;

		public ServiceResultReceiver(Handler handler) {
			super(handler);
		}

		public void setReceiver(Receiver receiver) {
			mReceiver = receiver;
		}

		public interface Receiver {
			public void onReceiveResult(int resultCode, Bundle resultData);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (mReceiver != null) {
				mReceiver.onReceiveResult(resultCode, resultData);
			}
		}
	}

	private Fragment showFragment(String tag) {
		FragmentManager manager = getSupportFragmentManager();
		Fragment frag = manager.findFragmentByTag(tag);
		// Does nothing when the tag's fragment is already current.
		if (mCurrentFragment != frag) {
			FragmentTransaction ft = manager.beginTransaction();
			if (frag == null) {
				// Only "files" and "splash" are created on first use. They are added on the back
				// stack, so a later back press pops back to the previous fragment.
				if (tag.equals("files")) {
					frag = new SampleFileFragment();
				} else if (tag.equals("splash")) {
					frag = new SplashFragment();
				}
				ft.add(R.id.content, frag, tag);
				ft.addToBackStack(tag);
			}
			// The previous fragment is hidden, not replaced, so it keeps its views and state.
			ft.hide(mCurrentFragment);
			ft.show(frag);
			ft.commit();
			mCurrentFragment = (BaseFragment) frag;
		}
		return frag;
	}

	// SampleController
	@Override
	public void assign(int sample) {
		Intent intent = getIntent();
		if (intent != null) {
			int pid = intent.getIntExtra("pattern.id", -1);
			int cid = intent.getIntExtra("channel.id", -1);
			Log.d("--- pid: ", pid," -- cid: ", cid);
			// Acts only when launched with both extras. For example, pid 2, cid 5 and sample 3
			// assign sample 3 to channel 5 of pattern 2, then return RESULT_OK and close. Without
			// the extras the tap does nothing.
			if (pid != -1 && cid != -1) {
				Track.instance().setChannelSampleId(pid, cid, sample);
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public void preview(int position) {
		Intent intent = new Intent("com.norvavik.dalratix.CMD_PLAY_FILE",
				null, this, MainService.class);
		intent.putExtra("position", position);
		startService(intent);
	}

	@Override
	public void preview(String filepath) {
		// Previews a file by its path as the intent data, where the other overload sends a list
		// position as an extra.
		Intent intent = new Intent("com.norvavik.dalratix.CMD_PLAY_FILE",
				Uri.parse(filepath), this, MainService.class);
		startService(intent);
	}

	@Override
	public void openFileManager() {
		showFragment("files");
	}

	public void openSampleList() {
		// popBackStackImmediate runs the pop at once, and it is skipped when the activity is
		// already finishing.
		if (!isFinishing()) {
			getSupportFragmentManager().popBackStackImmediate();
		}
	}

	@Override
	public void showMessage(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("deprecation")
	@Override
	public String getCurrentPath() {
		// Falls back to the app's samples directory when no folder is saved yet or the saved one
		// was deleted.
		String startPath = getPreferences(0).getString("filedialog.cwd", "");
		File storage = new File(startPath);
		if (!storage.exists() || startPath.length() == 0) {
			startPath = Utils.getAppDirectory("samples");
		}
		return startPath;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void saveCurrentPath(String path) {
		SharedPreferences preferences = getPreferences(0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("filedialog.cwd", path);
		// commit writes the preference synchronously.
		editor.commit();
	}

	@Override
	public void addSample(String filepath) {
		Intent intent = new Intent("com.norvavik.dalratix.CMD_ADD_FILE",
				Uri.parse(filepath), this, MainService.class);
		// The target index and the receiver travel with the request, so the service can both
		// replace and report back.
		intent.putExtra("position", mSelectedSample);
		intent.putExtra("result", mReceiver);
		startService(intent);
	}

	@Override
	public void extractZip(String filepath) {
		String samples = Utils.getAppDirectory("samples");
		// Unzips on a new background thread into the samples directory; nothing is reported back
		// to this activity.
		new Thread(new UnzipRunnable(filepath, samples)).start();
	}

	@Override
	public void replaceSample(int index) {
		// The index is stored before opening the browser, so the file picked there is added at
		// this position.
		mSelectedSample = index;
		openFileManager();
	}
}
