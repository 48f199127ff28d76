/*
 * Runs the app's audio engine as a started and bound Android service: it owns an AudioPlayer, sets
 * up the shared Track singleton, and serves command intents sent to onStartCommand. Slow work
 * (loading, saving, adding or previewing samples, copying bundled assets) runs on throwaway
 * threads that post their results to a Handler on the main looper. That handler is the one place
 * where the OnServiceListener is called and where deferred play and prepare steps run. A partial
 * wake lock is taken when playback starts and released on stop, and bound clients reach the
 * service object directly through MainBinder.
 */
package com.norvavik.dalratix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.norvavik.dalratix.api.OnServiceListener;
import com.norvavik.dalratix.api.Options;
import com.dalratix.tiw.R;

import java.io.File;

public class MainService extends Service
{
    /**
     * Set to null in onDestroy, so play, stop and isPlaying must not be called after the service
     * is destroyed.
     */
    private AudioPlayer       mPlayer = new AudioPlayer();
    private Handler           mPlaybackHandler = null;
    /**
     * Cleared on unbind, so every handler case checks for null: results that arrive while no
     * client is bound are dropped.
     */
    private OnServiceListener mOnServiceListener = null;
    private String            mTag = "MainService";
    /**
     * Set only by stopService; decides whether onDestroy also destroys the Track singleton, which
     * otherwise outlives this service instance.
     */
    private boolean           mRelease = false;
    private PowerManager.WakeLock mWakeLock;

    static {
        System.loadLibrary("sndfile"); // dependency libraries first
        System.loadLibrary("resample");
        System.loadLibrary("loop");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is never called; a client that binds again has to set its
        // listener again.
        setOnServiceListener(null);
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.d("-- MainService created");

        // The track is configured before the player is initialised, so the player starts against a
        // track that already has its rate and tempo.
        Track.instance().setSampleRate(44100);
        Track.instance().setTempo(120);

        mPlayer.init(this);
        mPlayer.setOnPlaybackListener(mOnPlaybackListener);

        // Message codes: 1 step changed, 2 audio error, 3 start playback after a preview was
        // queued, 4 stop and notify, 5 prepare the first track, 100 track created, 101 track
        // loaded (filename in obj, empty on failure), 102 track saved (filename in obj, share flag
        // in arg1, export flag in arg2).
        mPlaybackHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    if (mOnServiceListener != null)
                        mOnServiceListener.onServiceStepChanged();
                    break;
                case 2:
                    if (mOnServiceListener != null)
                        mOnServiceListener.onServiceAudioError();
                    break;
                case 3:
                    // Starts only when idle, so a second preview during playback just swaps the
                    // file that plays.
                    if (mPlayer != null && !isPlaying())
                        play();
                    break;
                case 4:
                    stop();
                    if (mOnServiceListener != null)
                        mOnServiceListener.onServiceUpdatePlayback();
                    break;
                case 5:
                    prepare();
                    break;
                case 100:
                    if (mOnServiceListener != null)
                        mOnServiceListener.onServiceTrackCreated();
                    break;
                case 101:
                    // propagates event = track loaded
                    if (mOnServiceListener != null)
                        mOnServiceListener.onServiceTrackLoaded((String)msg.obj);
                    break;
                case 102:
                    if (mOnServiceListener != null) {
                        final String filename = (String)msg.obj;
                        final boolean share  = (msg.arg1 != 0);
                        final boolean export = (msg.arg2 != 0);
                        mOnServiceListener.onServiceTrackSaved(filename, share, export);
                    }
                    break;
                }
            }
        };

        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
        mWakeLock.setReferenceCounted(false); // playback stopped by the player itself (focus loss) leaves a play() unmatched

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // perform copy assets operation on external storage device
        final boolean mounted = Utils.isExternalStorageMounted();
        // When storage is mounted, prepare runs only after the copy finishes, through message 5;
        // when it is not, nothing here ever queues prepare.
        if (mounted) {
            new Thread(mInstallAssetsRunnable).start();
        } else {
            Toast.makeText(this, R.string.error_install, Toast.LENGTH_LONG).show();
        }

        // Runs on the main thread before onCreate returns, so Options is loaded before prepare
        // reads it from the handler.
        Options.load(getApplicationContext());
    }

    @Override
    public void onDestroy()
    {
        Log.d("-- MainService destroyed");

        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        // Playback is stopped before the wake lock is released and before the player reference is
        // dropped.
        releaseWakeLock();

        mPlayer = null;

        Options.save(getApplicationContext());

        if (mRelease)
            Track.destroyInstance();

        unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart can deliver a null intent; action then stays empty, matches no command
        // and falls through to the final return.
        String action = "";

        if (intent != null)
            action = intent.getAction();

        if (action == null)
            return START_STICKY;

        if (action.equals("com.norvavik.dalratix.CMD_PLAY_FILE")) {

            String filename = "";

            // The data URI wins over the position extra; a missing or negative position leaves the
            // filename empty, so nothing plays.
            if (intent.getData() != null)
                filename = intent.getData().toString();
            else {
                int position = intent.getIntExtra("position", -1);
                if (position >= 0)
                    filename = Track.instance().getSamplePath(position);
            }

            if (!filename.isEmpty())
                new Thread(new PlaySampleRunnable(filename)).start();

        } else if (action.equals("com.norvavik.dalratix.CMD_STOP_PREVIEW")) {

            int mode = Track.instance().getPlayMode();
            // A preview stop affects only play mode 0; in other modes playback goes on.
            if (isPlaying() && mode == 0) {
                stop();
            }
        } else if (action.equals("com.norvavik.dalratix.CMD_LOAD")) {

            String filename = intent.getData().toString();
            load(filename);

        } else if (action.equals("com.norvavik.dalratix.CMD_SAVE")) {

            final String filename = intent.getData().toString();
            // With no format extra, 0 is used, which saves into the song directory (see
            // SaveTrackRunnable).
            final int format = intent.getIntExtra("format", 0);
            final boolean shareFile = intent.getBooleanExtra("share", false);
            save(filename, format, shareFile);

        } else if (action.equals("com.norvavik.dalratix.CMD_CREATE")) {

            create();

        } else if (action.equals("com.norvavik.dalratix.CMD_ADD_FILE")) {

            String filename = intent.getData().toString();
            int position = intent.getIntExtra("position", -1);
            // The receiver gets the new sample id as its result code, or -1 if the file was not
            // supported.
            ResultReceiver rr = intent.getParcelableExtra("result");
            new Thread(new AddSampleRunnable(filename, position, rr)).start();
        }

        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent service) {
        mRelease = true;
        return super.stopService(service);
    }

    // public interface

    public boolean togglePlayback()
    {
        // Returns true if playback is now running, false if it was just stopped or failed to
        // start.
        boolean toggled = true;

        if (isPlaying()) {
            stop();
            toggled = false;
        } else {
            toggled = play();
        }

        return toggled;
    }

    public boolean play()
    {
        boolean res = true;

        if (!isPlaying()) {
            // Error 1 means no audio focus and 2 to 4 a bad mode; any other value still fails if
            // the player reports busy, and only a real start takes the wake lock. If already
            // playing, the method returns true without touching the player.
            int error = mPlayer.play();
            Log.d("-- service play(): ", error);
            switch (error) {
            case 1:
                showMessage(R.string.audioNoFocus);
                res = false;
                break;
            case 2:
            case 3:
            case 4:
                showMessage(R.string.audioBadMode);
                res = false;
                break;
            default:
                if (mPlayer.isBusy()) {
                    showMessage(R.string.audioBadMode);
                    res = false;
                } else {
                    acquireWakeLock();
                }
                break;
            }
        }

        return res;
    }

    public void stop() {

        if (isPlaying())
            mPlayer.stop();

        // Released even when not playing, which covers playback the player ended on its own.
        releaseWakeLock();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    // private operations

    private void create() {
        Track.instance().createNewTrack();
        // The track is built on the calling thread; only the notice goes through the handler.
        mPlaybackHandler.sendEmptyMessage(100);
    }

    private void load(String filename) {

        Log.d("-- load: ", filename);

        new Thread(new LoadTrackRunnable(filename)).start();
    }

    private void save(String filename, int format, boolean share) {

        Log.d("-- save track: ", filename);

        new Thread(new SaveTrackRunnable(filename, format, share)).start();
    }

    public void setOnServiceListener(OnServiceListener onServiceListener) {
        mOnServiceListener = onServiceListener;
    }

    // private members

    private void prepare()
    {
        // 1. get recently loaded track
        // 2. if doesn't exist - create new
        // 3. if no recent track is known - load yeah if it exists

        String filename = "";
        // Example: loadLastTrack on with an empty lastTrack gives the "yeah" song file, which is
        // loaded if it exists and created otherwise; loadLastTrack off leaves the filename empty,
        // so a new track is created. A stored lastTrack is loaded without an existence check, and
        // LoadTrackRunnable falls back to a new track if the load fails.
        boolean create = false;

        if (Options.loadLastTrack)
            filename = Options.lastTrack;
        create = filename.isEmpty();

        if (filename.isEmpty() && Options.loadLastTrack) {
            filename = Utils.getSongFile("yeah");
            // check if it exists
            File file = new File(filename);
            if (!file.exists()) {
                create = true; // if doesn't already exist, create it
            } else { // load if the file exists
                create = false;
            }
        }

        Log.d("-- prepare: ", filename, " ", create);

        if (create)
            create();
        else
            load(filename);
    }

    private void acquireWakeLock() {
        if (mWakeLock != null)
            mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Called from stop even when nothing was acquired, so it checks isHeld first.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
    }

    private void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    // listeners/receivers

    final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playback stops on screen-off only when the stopPlaying option is set; a garbage
            // collection is requested either way.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (Options.stopPlaying)
                    stop();
                System.gc();
            }
        }
    };

    final AudioPlayer.OnPlaybackListener mOnPlaybackListener = new AudioPlayer.OnPlaybackListener() {

        int mLastPosition = -1; // currently unused
        @Override
        public void onStepChanged()
        {
            Track track = Track.instance();
            // Posts only when the track reports a changed step, and goes through the handler so
            // the listener runs on the main thread.
            if (track.isStepChanged())
                mPlaybackHandler.sendEmptyMessage(1);
        }

        @Override
        public void onAudioError()
        {
            mPlaybackHandler.sendEmptyMessage(2);
        }
    };

    // background threads

    final class PlaySampleRunnable implements Runnable
    {
        String mFilename;

        PlaySampleRunnable(String filename) {
            mFilename = filename;
        }

        @Override
        public void run() {
            // Unsupported files are ignored with no notice; playback then starts on the main
            // thread through message 3.
            if (Track.instance().isSampleSupported(mFilename)) {
                Track.instance().playFile(mFilename);
                mPlaybackHandler.sendEmptyMessage(3);
            }
        }
    }

    final class AddSampleRunnable implements Runnable
    {
        String mFilename;
        int mPosition = -1;
        ResultReceiver mReceiver;

        AddSampleRunnable(String filename, int position, ResultReceiver rr) {
            mFilename = filename;
            mPosition = position;
            mReceiver = rr;
        }

        @Override
        public void run() {
            // Stays -1 for an unsupported file; the position is passed on to addSample unchanged.
            int sid = -1;
            if (Track.instance().isSampleSupported(mFilename)) {
                File file = new File(mFilename);
                sid = Track.instance().addSample(mFilename, file.getName(), mPosition);
            }
            mReceiver.send(sid, Bundle.EMPTY);
        }
    }

    final class LoadTrackRunnable implements Runnable
    {
        String mFilename;

        LoadTrackRunnable(String filename) {
            mFilename = filename;
        }

        @Override
        public void run() {

            final String cacheDir = Utils.getAppDirectory(".cache");
            int result = Track.instance().loadTrack(mFilename, cacheDir);
            // On a negative result a new empty track replaces the failed load and the filename is
            // cleared, so listeners see an empty string as failure.
            if (result < 0) {
                Track.instance().createNewTrack();
                mFilename = "";
            }
            // send results to service
            Message msg = Message.obtain(mPlaybackHandler, 101, mFilename);
            mPlaybackHandler.sendMessage(msg);
        }
    }

    final class SaveTrackRunnable implements Runnable
    {
        // filename
        private String mFilename;
        // export properties
        private int mFormat = 0;
        private boolean mShare;

        SaveTrackRunnable(String filename, int format, boolean share) {

            mShare = share;

            mFormat = format;

            // Format 0 resolves to the song directory and 1 to 3 to the "exported" directory with
            // the matching extension.
            switch (mFormat) {
            case 0:
                mFilename = Utils.getSongFile(filename);
                break;
            case 1:
                mFilename = Utils.getFilepath("exported", filename, "wav");
                break;
            case 2:
                mFilename = Utils.getFilepath("exported", filename, "ogg");
                break;
            case 3:
                mFilename = Utils.getFilepath("exported", filename, "flac");
                break;
            }
        }

        @Override
        public void run() {

            int result = Track.instance().saveTrack(mFilename, mFormat);

            // An empty filename in message 102 tells the listener that the save failed.
            if (result < 0) {
                mFilename = "";
            }

            Message msg = Message.obtain(mPlaybackHandler, 102, mFilename);
            msg.arg1 = (mShare) ? 1 : 0;
            // Whether the saved file counts as an export is decided by Track from the format.
            msg.arg2 = (Track.isExport(mFormat)) ? 1 : 0;
            mPlaybackHandler.sendMessage(msg);
        }
    }

    final Runnable mInstallAssetsRunnable = new Runnable()
    {
        @Override
        public void run() {

            // Directories must exist before any copy below writes into them.
            Utils.initDirs();

            String destination;

            // copy songs
            destination = Utils.getAppDirectory("songs");
            Log.d("-- copy songs... ", destination);
            Utils.copyFiles(getAssets(), "songs", destination);

            // copy samples
            destination = Utils.getAppDirectory("samples");
            Log.d("-- copy samples... ", destination);
            // Subfolder names are appended without a separator, so this relies on the samples
            // directory path ending in one.
            Utils.copyFiles(getAssets(), "samples/808", destination + "808");
            Utils.copyFiles(getAssets(), "samples/909", destination + "909");
            Utils.copyFiles(getAssets(), "samples/Linn", destination + "Linn");

            Log.d("-- copy synth...");

            Utils.copyFiles(getAssets(), "samples/DSynth/bass", destination + "DSynth/bass");
            Utils.copyFiles(getAssets(), "samples/DSynth/fx", destination + "DSynth/fx");
            Utils.copyFiles(getAssets(), "samples/DSynth/synth", destination + "DSynth/synth");

            // The final step, message 5, queues prepare on the main thread, so the first track is
            // chosen only after the assets are in place.
            Log.d("-- copy done.");

            // prepare playback service as last operation
            mPlaybackHandler.sendEmptyMessage(5);
        }
    };

    // mainbinder for bind

    private final IBinder mBinder = new MainBinder();

    /**
     * Works only for clients in the same process; getService is package-private, so only classes
     * in this package can call it.
     */
    public class MainBinder extends Binder
    {
        MainService getService() {
            return MainService.this;
        }
    }
}
