/*
 * Hosts the app's one screen: it swaps tagged fragments in the content container and passes their
 * requests (new track, load, save or export, playback) to MainService, which it both starts and
 * binds. Track commands go to the service as startService intents with an action string and a file
 * URI. Playback queries go through the bound instance. Results come back through the
 * OnServiceListener registered on connect, which updates the track title, the progress overlay and
 * the visible fragment. mCurrentFragment is the state every path reads; showFragment, updateScreen
 * and a back stack listener keep it current.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavik.dalratix.api.AppController;
import com.norvavik.dalratix.api.OnServiceListener;
import com.norvavik.dalratix.api.Options;
import com.norvavik.dalratix.api.Soundcloud;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dalratix.tiw.R;

import java.io.File;

public class MainActivity extends FragmentActivity implements AppController {
    /**
     * Full-screen overlay shown while a load, save or export runs; onBackPressed does nothing
     * while it is VISIBLE.
     */
    View mProgress;

    TextView mProgressText;

    /**
     * Returned by getTrackTitle. It is reset to "untitled" when a track is created or loaded
     * without a path, and replaced by the file's trimmed name after a load or a non-export save.
     */
    String mTrackTitle = "untitled";

    /**
     * Null until onServiceConnected, so togglePlayback, isPlaying and stopAudio check it and act
     * as no-ops, returning false, before binding.
     */
    MainService mService;

    /**
     * Selects the message in showProgress; New has no case of its own and, like Load, gets the
     * load text.
     */
    enum Operation {

        New,

        Load,

        Save,

        Export,

        Initialize

    }

    /**
     * True from connect until unbind; onDestroy and release check it so unbindService runs once
     * per binding.
     */
    boolean mBound = false;

    final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder iservice) {
            // The cast requires the service's binder to be a MainBinder. The listener is set here,
            // so service callbacks reach this activity only after binding.
            mService = ((MainService.MainBinder) iservice).getService();
            mService.setOnServiceListener(mOnServiceListener);

            mBound = true;

            Log.d("-- onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps the old reference.
            mBound = false;

            Log.d("-- onServiceDisconnected");
        }
    };

    /**
     * Receives back, menu and service callbacks. Reassigned by showFragment, updateScreen and the
     * back stack listener, and cast to BaseFragment, so every fragment placed in R.id.content must
     * extend it.
     */
    BaseFragment mCurrentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("----- DalraTix ----- ", savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mProgress = findViewById(R.id.progress);
        mProgress.setVisibility(View.INVISIBLE);
        mProgressText = (TextView) findViewById(R.id.progressText);

        // Makes the hardware volume keys control the stream the audio player uses.
        setVolumeControlStream(AudioPlayer.getAudioStream());
        setKeepScreenOn(true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the previous fragment, so the welcome
        // fragment is added only when the container is empty. Its "intro" tag is what updateScreen
        // checks before swapping in the sequencer.
        mCurrentFragment = (BaseFragment) fm.findFragmentById(R.id.content);
        if (mCurrentFragment == null) {
            mCurrentFragment = new WelcomeFragment();
            fm.beginTransaction().add(R.id.content, mCurrentFragment, "intro")
                    .commit();
            
            Log.d("-- MainActivity.create fragment");
        }

        // A pop changes the visible fragment without going through showFragment. The listener
        // re-reads the container and reloads that fragment so it shows current track data.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                mCurrentFragment = (BaseFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.content);
                mCurrentFragment.reload();

                Log.d("-- onBackStackChanged: ", mCurrentFragment.getTag());
            }
        });

        // Starting the service before binding keeps it running after it is unbound. Unbinding in
        // onDestroy therefore leaves it alive; only release stops it.
        Intent intent = new Intent(this, MainService.class);
        startService(intent);

        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

        Log.d("-- bind service");
    }

    @Override
    public void onBackPressed() {

        // A fragment that refuses back handles it itself. On the "song" screen a modified track
        // asks before leaving; an unmodified one stops the service before the activity leaves.
        if (mProgress.getVisibility() != View.VISIBLE) {
            if (!mCurrentFragment.allowBackPressed()) {
                mCurrentFragment.onBackPressed();
            } else {

                Log.d("-- onBackPressed: ", mCurrentFragment.getTag());

                if ((mCurrentFragment.getTag()).equals("song")) {
                    if (Track.instance().isModified()) {
                        showQuitMessage();
                        return;
                    } else {
                        release();
                    }
                }

                super.onBackPressed();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    public void onPause() {
        // Dismisses the tutorial dialog whenever the activity pauses, so it is shown only while
        // this screen stays in front.
        TutorialDialogFragment df = (TutorialDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("tutorial");
        if (df != null)
            df.dismiss();

        super.onPause();

        Log.d("-- onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("-- onResume");
    }

    @Override
    public void onDestroy() {
        // Unbinds but does not stop the service, so the started service outlives the activity
        // unless release ran first.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }

        super.onDestroy();

        Log.d("-- onDestroy");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ignore = false;

        // The menu key is consumed and forwarded to the current fragment. Every other key gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mCurrentFragment != null) {
                mCurrentFragment.onMenuPressed();
            }
            ignore = true;
        }

        if (!ignore) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Unbinds and also stops the service. Used on the way out of the song screen and from the quit
     * dialog; mService still points to the stopped instance afterwards.
     */
    void release() {
        Log.d("-- release");

        // unbind and stop the service, if bound
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        stopService(new Intent(this, MainService.class));
    }

    void showQuitMessage() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes stops the service and closes the activity, discarding changes. Any other
                // button only cancels the dialog, leaving the track open.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    release();
                    finish();
                } else {
                    dialog.cancel();
                }
            }
        };

        // build the quit dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.quit);
        builder.setMessage(R.string.quit_message);

        builder.setPositiveButton(R.string.yes, onClickListener);
        builder.setNegativeButton(R.string.no, onClickListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code openSampleList uses. A cancelled pick leaves the fragment as it
        // was.
        if (requestCode == 1000) {
            if (resultCode != Activity.RESULT_CANCELED) // this request code is
                                                        // only used when
                                                        // returning from the
                                                        // sample list
                mCurrentFragment.reload();
        }
    }

    /**
     * Looks the fragment up by tag and does nothing if it is already current. A missing one is
     * created, added and pushed on the back stack under its tag. An existing one is only shown,
     * with no new entry. The previous fragment is hidden, not removed, so it keeps its state.
     * Example: from "song", openSettings adds SettingsFragment with back entry "settings"; back
     * then pops that entry, and the listener makes the song fragment current again.
     */
    private Fragment showFragment(final String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(tag);
        if (mCurrentFragment != frag) {
            FragmentTransaction ft = fm.beginTransaction();
            if (frag == null) {
                if (tag.equals("pattern")) {
                    frag = new PatternFragment();
                } else if (tag.equals("settings")) {
                    frag = new SettingsFragment();
                } else if (tag.equals("track")) {
                    frag = new TrackFragment();
                } else if (tag.equals("save")) {
                    frag = new SaveTrackFragment();
                } else if (tag.equals("pitch")) {
                    frag = new PitchFragment();
                }

                ft.add(R.id.content, frag, tag);
                ft.addToBackStack(tag);
            }

            ft.hide(mCurrentFragment);
            ft.show(frag);

            ft.commit();
            mCurrentFragment = (BaseFragment) frag;
        }

        return frag;
    }

    @Override
    public void openPattern(int pid) {
        Fragment pattern = showFragment("pattern");
        // The existing bundle is reused when present, so the pattern fragment, new or already
        // added, finds the latest index under "index".
        Bundle b = pattern.getArguments();
        if (b == null) {
            b = new Bundle();
            pattern.setArguments(b);
        }

        b.putInt("index", pid);
    }

    @Override
    public void openPitch(int pid, int cid) {
        // Same bundle reuse as openPattern, carrying both the pattern id and the channel id.
        Fragment pitch = showFragment("pitch");
        Bundle b = pitch.getArguments();
        if (b == null) {
            b = new Bundle();
            pitch.setArguments(b);
        }

        b.putInt("pid", pid);
        b.putInt("cid", cid);
    }    

    @Override
    public void openTempo() {
        // Reloads the current fragment when the tempo dialog closes, so a changed tempo is shown.
        BpmDialog dialog = BpmDialog.newInstance(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mCurrentFragment.reload();
            }
        });
        dialog.show(getSupportFragmentManager(), "bpm");

    }

    @Override
    public boolean togglePlayback() {
        return mService != null && mService.togglePlayback();
    }

    @Override
    public boolean isPlaying() {
        return mService != null && mService.isPlaying();
    }

    @Override
    public void stopAudio() {
        if (mService != null) {
            mService.stop();
        }
    }

    OnServiceListener mOnServiceListener = new OnServiceListener() {

        @Override
        public void onServiceStepChanged() {
            if (mCurrentFragment != null) {
                mCurrentFragment.redrawData();
            }
        }
        
        @Override
        public void onServiceAudioError() {
            // An audio error is treated as a playback change, so the fragment refreshes its
            // controls.
            onServiceUpdatePlayback();
        }

        @Override
        public void onServiceTrackLoaded(String file) {
            // An empty path means a track with no file. The last-track option is still saved, even
            // when it is empty.
            if (file.isEmpty()) {
                mTrackTitle = "untitled";
            } else {
                String filename = Utils.extractFilename(file);
                mTrackTitle = Utils.trimExt(filename);
            }

            Options.saveLastTrack(file);
            updateScreen();
        }

        @Override
        public void onServiceTrackSaved(String file, boolean share,
                boolean export) {
            // The overlay is hidden first; reload only runs while the fragment is attached.
            hideProgress();
            if (mCurrentFragment.isAdded()) {
                mCurrentFragment.reload();
            }

            if (!file.isEmpty()) {
                String filename = Utils.extractFilename(file);

                String title = Utils.trimExt(filename);
                // An export is announced to the media scanner so other apps can find it, and its
                // path is shown in a toast. Sharing uploads it under the trimmed name. A plain
                // save makes the file the current track, updating both the title and the
                // last-track option; an export changes neither.
                if (export) {
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                    .fromFile(new File(file))));

                    Toast.makeText(MainActivity.this.getApplicationContext(), file, Toast.LENGTH_SHORT)
                            .show();

                    if (share) {
                        Soundcloud scloud = new Soundcloud(MainActivity.this);
                        scloud.share(file, title);
                    }
                } else {
                    mTrackTitle = title;
                    Options.saveLastTrack(file);
                }
            }
        }

        @Override
        public void onServiceUpdatePlayback() {
            if (mCurrentFragment != null)
                mCurrentFragment.updatePlayback();
        }

        @Override
        public void onServiceTrackCreated() {
            // Skipped while the activity is finishing. The tutorial appears after every new track
            // while showTutorial is on. Its negative button turns the option off; its positive
            // button opens the help page in a browser.
            if (!isFinishing()) {
                updateScreen();
                mTrackTitle = "untitled";

                if (Options.showTutorial) {
                    TutorialDialogFragment df = TutorialDialogFragment
                            .newInstance(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent browser = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("http://beatapp.example/help/"));
                                        startActivity(browser);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Options.showTutorial = false;
                                        break;

                                    default:
                                        break;
                                    }
                                }
                            });

                    df.show(getSupportFragmentManager(), "tutorial");
                }

            }
        }
    };

    @Override
    public void createTrack() {
        // Only sends the command. The screen changes later, in onServiceTrackCreated.
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("com.norvavik.dalratix.CMD_CREATE");
        startService(intent);

        // Get tracker
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // Send an event.
        easyTracker.send(MapBuilder.createEvent("ui_action", // Event category
                                                             // (required)
                "button_press", // Event action (required)
                "createTrack", // Event label
                null) // Event value
                .build());
    }

    @Override
    public void loadTrack(String filepath) {
        // Playback stops and the overlay stays up until the service reports the loaded track and
        // updateScreen hides it. The path travels as the intent's data URI.
        showProgress(Operation.Load);
        stopAudioPlayer();

        Intent intent = new Intent("com.norvavik.dalratix.CMD_LOAD", Uri.parse(filepath),
                this, MainService.class);
        startService(intent);
    }

    @Override
    public void saveTrack(String filepath, int format, boolean share) {
        // The sharing client is checked before anything else, so no file is written if the install
        // dialog is shown instead.
        if (share) {
            Soundcloud scloud = new Soundcloud(this);
            if (!scloud.isCompatibleSoundCloudInstalled()) {
                scloud.showSoundcloudInstallDialog();
                return;
            }
        }

        // Only exports stop playback first; a plain save leaves it running.
        if (Track.isExport(format)) {
            stopAudioPlayer();
            showProgress(Operation.Export);
        } else {
            showProgress(Operation.Save);
        }

        Intent intent = new Intent("com.norvavik.dalratix.CMD_SAVE", Uri.parse(filepath),
                this, MainService.class);

        intent.putExtra("format", format);
        intent.putExtra("share", share);

        startService(intent);
    }

    @Override
    public void openSampleList(int pid, int cid) {
        Intent intent = new Intent(this, SampleListActivity.class);
        intent.putExtra("pattern.id", pid);
        intent.putExtra("channel.id", cid);
        // The result comes back in onActivityResult under request code 1000.
        startActivityForResult(intent, 1000);
    }

    @Override
    public void openTrackList() {
        showFragment("track");
    }

    @Override
    public void openSettings() {
        // Get tracker
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // Send an event.
        easyTracker.send(MapBuilder.createEvent("ui_action", // Event category
                                                             // (required)
                "button_press", // Event action (required)
                "openSettings", // Event label
                null) // Event value
                .build());

        showFragment("settings");
    }

    @Override
    public void openSaveScreen() {
        showFragment("save");
    }

    @Override
    public void shareApp() {
        // Get tracker
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // Send an event.
        easyTracker.send(MapBuilder.createEvent("ui_action", // Event category
                                                             // (required)
                "button_press", // Event action (required)
                "shareApp", // Event label
                null) // Event value
                .build());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));

        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,
                getString(R.string.menu_share)));
    }

    @Override
    public void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getTrackTitle() {
        return mTrackTitle;
    }

    private void setKeepScreenOn(boolean lock) {
        // Adds or clears the window's keep-screen-on flag. It is on from onCreate until
        // updateScreen applies Options.screenWakeLock.
        if (lock) {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow()
                    .clearFlags(
                            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    void showProgress(Operation operation) {
        // Load is the default, so Load and New share a message.
        int resid = R.string.progress_load;
        switch (operation) {
        case Save:
            resid = R.string.progress_save;
            break;
        case Export:
            resid = R.string.progress_export;
            break;
        case Initialize:
            resid = R.string.progress_init;
            break;
        default:
            break;
        }

        mProgress.setVisibility(View.VISIBLE);
        // Clickable so taps on the overlay don't reach the fragment beneath.
        mProgress.setClickable(true);
        mProgressText.setText(resid);
    }

    void hideProgress() {
        // GONE differs from the INVISIBLE set in onCreate, but neither is VISIBLE, so back presses
        // work either way.
        mProgress.setVisibility(View.GONE);
        mProgress.setClickable(false);
    }

    protected void stopAudioPlayer() {
        if (mService != null) {
            mService.stop();
        }
    }

    /**
     * On the first created or loaded track, the intro is replaced by SequencerFragment tagged
     * "song". Because that swap is not on the back stack, back from "song" leaves the activity
     * through the quit check. Later calls only reload. commitAllowingStateLoss lets the swap go
     * through even when a service callback arrives after state was saved.
     */
    void updateScreen() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            mCurrentFragment = (BaseFragment) fm.findFragmentById(R.id.content);
            if (mCurrentFragment != null
                    && mCurrentFragment.getTag().equals("intro")) {
                mCurrentFragment = new SequencerFragment();
                FragmentTransaction ft = fm.beginTransaction().replace(
                        R.id.content, mCurrentFragment, "song");

                ft.commitAllowingStateLoss();

            } else if (mCurrentFragment != null) {
                mCurrentFragment.reload();
            }
        
            setKeepScreenOn(Options.screenWakeLock);
            hideProgress();
        }
    }
}
