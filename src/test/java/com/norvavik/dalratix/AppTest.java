/*
 * Robolectric tests that start the main screen through Harness, drive its views, dialogs, drawer
 * and keys, and check tracks, options, started intents and playback state. Static helpers open
 * drawer items, run the drawer animation, launch the sample list, find and tap file rows by their
 * "key" and build zip packs. Each helper runs pending work with Harness.run, so the next assertion
 * sees the result. The file tests first write sample files and packs, then open the browsing
 * screens.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalratix.tiw.R;
import com.dalratix.tiw.TiwMainActivity;
import com.norvavik.dalratix.api.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's own screens and rules around the sequencer: tempo, settings, links, back and menu keys, playback rules, rating. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * As these tests use them, position 0 starts a new track, 1 shares the app and 2 shows the
	 * settings.
	 */
	static void openMore(TiwMainActivity a, int item) {
		((ListView) a.findViewById(R.id.drawer)).performItemClick(null, item, item);
		Harness.run();
	}

	/** Runs the drawer's animation: its steps are taken while drawing. */
	static void settle(View root) {
		// The bitmap has the root's size so each draw covers the whole drawer; 40 rounds of 50 ms
		// advance the main looper two seconds in all.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			root.draw(canvas);
		}
	}

	@Test
	public void tempoDialogKeepsTheTempoWithin20To400() {
		TiwMainActivity a = Harness.startSong();
		a.findViewById(R.id.tempo).performClick();
		Harness.run();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.plus).performClick();
		// The track starts at 120, so one plus step gives 121.
		assertEquals(121, Track.instance().getTempo());
		SeekBar seek = (SeekBar) d.findViewById(R.id.seekBar);
		seek.setProgress(0);
		// Minus cannot go below 20.
		d.findViewById(R.id.minus).performClick();
		assertEquals(20, Track.instance().getTempo());
		// Progress 380 plus one step reaches the 400 ceiling, and plus stays there.
		seek.setProgress(380);
		d.findViewById(R.id.plus).performClick();
		assertEquals(400, Track.instance().getTempo());
		EditText bpm = (EditText) d.findViewById(R.id.bpm);
		// Text that is not a number is rejected, and the field shows the current tempo again.
		bpm.setText("fast");
		bpm.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("400", bpm.getText().toString());
		// A valid value with Done closes the dialog and updates both the track and the tempo
		// button.
		bpm.setText("90");
		bpm.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Harness.run();
		assertFalse(d.isShowing());
		assertEquals(90, Track.instance().getTempo());
		assertEquals("90", ((TextView) a.findViewById(R.id.tempo)).getText().toString());
	}

	@Test
	public void settingsAreKeptAcrossARestartAndOpenTheirLinks() {
		TiwMainActivity a = Harness.startSong();
		openMore(a, 2);
		assertEquals("1.0", ((TextView) a.findViewById(R.id.opt_version)).getText().toString());
		a.findViewById(R.id.opt_load_track).performClick();
		a.findViewById(R.id.opt_screen_wake).performClick();
		a.findViewById(R.id.opt_stop_playing).performClick();
		a.findViewById(R.id.opt_samples).performClick();
		assertEquals("http://music-app.example/samples/", shadowOf(a).getNextStartedActivity().getDataString());

		// Each value asserted below is the opposite of the one set just before, so it can only
		// come from what the toggles stored.
		Harness.service.destroy();
		Options.loadLastTrack = Options.screenWakeLock = true; // what a new process starts with
		Options.stopPlaying = false;
		Robolectric.buildService(MainService.class).create();
		assertFalse(Options.loadLastTrack);
		assertFalse(Options.screenWakeLock);
		assertTrue(Options.stopPlaying);
	}

	@Test
	public void tutorialAndShareAppOpenIntents() {
		TiwMainActivity a = Harness.startSong();
		// A new song shows the tutorial prompt at once.
		AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.tutorial_title), shadowOf(tutorial).getTitle().toString());
		tutorial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.run();
		assertEquals("http://beatapp.example/help/", shadowOf(a).getNextStartedActivity().getDataString());
		openMore(a, 0); // each new track asks again, until "no thanks"
		tutorial = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(tutorial.isShowing());
		// Negative turns showTutorial off, so the next new track shows no prompt.
		tutorial.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.run();
		assertFalse(Options.showTutorial);
		openMore(a, 0);
		// The latest dialog is still the dismissed one, hence checking isShowing and not null.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		openMore(a, 1);
		// Sharing wraps an ACTION_SEND carrying the share text in a chooser.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(a.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backAsksBeforeLosingChangesAndMenuKeyOpensTheDrawer() {
		TiwMainActivity a = Harness.startSong();
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		View list = a.findViewById(R.id.drawer);
		// Settle lets the drawer animation finish before isDrawerOpen is read.
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		settle(drawer.getRootView());
		assertTrue(drawer.isDrawerOpen(list));
		a.onBackPressed(); // closes the drawer first
		settle(drawer.getRootView());
		assertFalse(drawer.isDrawerOpen(list));

		// Adding changes the track, so back now asks to quit instead of leaving.
		a.findViewById(R.id.add).performClick();
		a.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.quit), shadowOf(quit).getTitle().toString());
		assertFalse(a.isFinishing());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.run();
		assertTrue(a.isFinishing());
	}

	@Test
	public void screenOffAndAudioFocusLossStopPlayback() {
		TiwMainActivity a = Harness.startSong();
		MainService service = Harness.service.get();
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);

		// With stopPlaying off, a screen-off broadcast leaves playback running; with it on,
		// playback stops.
		Options.stopPlaying = false;
		a.findViewById(R.id.play).performClick();
		Harness.until(service::isPlaying);
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Harness.run();
		assertTrue(service.isPlaying());
		Options.stopPlaying = true;
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Harness.until(() -> !service.isPlaying());

		a.findViewById(R.id.play).performClick();
		Harness.until(service::isPlaying);
		// Ducking lowers the music volume from 8 to 4, and gaining focus brings it back to 8.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
		// The listener from the app's last focus request is called directly to simulate focus
		// changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(service.isPlaying());
		a.findViewById(R.id.play).performClick(); // focus regained after ducking is given up on stop
		Harness.until(service::isPlaying);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// Clearing the shadow's record makes the next check prove that stop itself abandons focus
		// with the same listener.
		ReflectionHelpers.setField(shadowOf(audio), "lastAbandonedAudioFocusListener", null);
		service.stop();
		assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
		a.findViewById(R.id.play).performClick(); // the service going while playing lets the device sleep
		Harness.until(service::isPlaying);
		Harness.service.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** @return the dialog it shows */
	static AlertDialog launchSamples(Intent intent) {
		// Setup takes the activity through create, start and resume, so any prompt shown on launch
		// is up.
		Robolectric.buildActivity(SampleListActivity.class, intent).setup();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be left from an earlier launch, so only a showing one counts;
		// otherwise null.
		return shown != null && shown.isShowing() ? shown : null;
	}

	@Test
	public void ratingPromptIsDueAfterFiveLaunchesUntilRatedOrRefused() {
		TiwMainActivity a = Harness.startSong();
		// The tutorial is put off so it is not taken for the rate prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // tutorial later
		a.openSampleList(0, 0);
		Intent samples = shadowOf(a).getNextStartedActivityForResult().intent;
		// Launches 1 to 4 show nothing; the fifth shows the rate prompt, in line with
		// EasyRatingDialog's LAUNCHES of 5.
		for (int i = 1; i < 5; i++) {
			assertNull(launchSamples(samples));
		}
		AlertDialog rate = launchSamples(samples);
		assertEquals(a.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
		rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // later: counts again
		Harness.run();
		// After "later" the count restarts: this launch is 1, the loop adds 2 to 4, and the next
		// is the fifth again.
		assertNull(launchSamples(samples));
		for (int i = 1; i < 4; i++) {
			launchSamples(samples);
		}
		rate = launchSamples(samples);
		assertNotNull(rate);
		// Rating opens the store page for the app's own package, and after that no launch shows
		// the prompt.
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.run();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.dalratix.tiw", market.getDataString());
		assertNull(launchSamples(samples));
	}

	/** A row's position in a file list (FileBaseFragment's rows). */
	static int row(ListView list, String name) {
		// Each row is a map whose "key" holds the shown name; -1 when nothing matches, which the
		// notes.txt check relies on.
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("key"))) {
				return i;
			}
		}
		return -1;
	}

	static void tap(ListView list, String name) {
		list.performItemClick(new View(list.getContext()), row(list, name), 0);
	}

	static void zip(File zip, String entry) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			// The entry holds kit/x.wav's bytes, so that file must be written first.
			out.write(Files.readAllBytes(new File(Utils.getAppDirectory("samples") + "kit/x.wav").toPath()));
		}
	}

	/**
	 * Tapping a zip row opens the unpack question; its positive button starts the unpack.
	 */
	static void unzipYes(ListView list, String name) {
		tap(list, name);
		Harness.run();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.run();
	}

	@Test
	public void fileBrowserUnpacksPreviewsAddsAndRemembersTheFolder() throws Exception {
		// The directory ends with a separator, so names are appended directly and one character is
		// cut off for the shown parent path.
		String samples = Utils.getAppDirectory("samples");
		new File(samples + "kit").mkdirs();
		ModelTest.wav(samples + "kit/x.wav", 44100, 100);
		zip(new File(samples + "pack.zip"), "y.wav");
		Files.write(new File(samples + "notes.txt").toPath(), "no sound".getBytes());
		TiwMainActivity a = Harness.startSong();
		a.openSampleList(0, 0);
		SampleListActivity s = Robolectric.buildActivity(SampleListActivity.class,
				shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		s.findViewById(R.id.add).performClick();
		Harness.run();
		View files = s.getSupportFragmentManager().findFragmentByTag("files").getView();
		ListView list = (ListView) files.findViewById(R.id.list);
		// A file that is not a sound is left out of the list.
		assertEquals(-1, row(list, "notes.txt"));
		unzipYes(list, "pack.zip");
		// y.wav is complete once it holds all 244 bytes copied from x.wav.
		Harness.until(() -> new File(samples + "pack/y.wav").length() == 244);

		tap(list, "kit");
		assertEquals(samples + "kit", ((TextView) files.findViewById(R.id.path)).getText().toString());
		// With preview on, tapping a sound plays it in play mode 0 instead of choosing it.
		files.findViewById(R.id.preview).performClick();
		tap(list, "x.wav");
		Harness.until(() -> Harness.service.get().isPlaying() && Track.instance().getPlayMode() == 0);
		Harness.service.get().stop();
		// With preview off, the tap picks x.wav as channel 0's sample and closes the file list.
		files.findViewById(R.id.preview).performClick();
		tap(list, "x.wav");
		Harness.until(() -> s.getSupportFragmentManager().findFragmentByTag("files") == null);
		assertEquals("x.wav", Track.instance().getSampleName(0));

		s.findViewById(R.id.add).performClick(); // opens where the last file came from
		Harness.run();
		files = s.getSupportFragmentManager().findFragmentByTag("files").getView();
		assertEquals(samples + "kit", ((TextView) files.findViewById(R.id.path)).getText().toString());
		// Back goes up one level, from kit to the samples folder.
		files.findViewById(R.id.back).performClick();
		assertEquals(samples.substring(0, samples.length() - 1), ((TextView) files.findViewById(R.id.path)).getText().toString());
	}

	@Test
	public void trackListUnpacksIntoSongsAndGoesBack() throws Exception {
		String songs = Utils.getAppDirectory("songs");
		new File(Utils.getAppDirectory("samples") + "kit").mkdirs();
		ModelTest.wav(Utils.getAppDirectory("samples") + "kit/x.wav", 44100, 100);
		zip(new File(songs + "more.zip"), "beat.groove");
		TiwMainActivity a = Harness.startSong();
		a.findViewById(R.id.load).performClick();
		Harness.run();
		ListView list = (ListView) a.findViewById(R.id.list);
		unzipYes(list, "more.zip");
		Harness.until(() -> new File(songs + "more/beat.groove").exists());
		a.onBackPressed(); // to the song screen, and back to the list
		Harness.run();
		a.findViewById(R.id.load).performClick();
		Harness.run();
		View tracks = a.getSupportFragmentManager().findFragmentByTag("track").getView();
		list = (ListView) tracks.findViewById(R.id.list);
		// Tapping a folder row enters it, and the song is listed as "beat", without its extension.
		tap(list, "more");
		assertEquals(songs + "more", ((TextView) tracks.findViewById(R.id.path)).getText().toString());
		assertEquals("beat", ((Map<?, ?>) list.getItemAtPosition(0)).get("key"));
		tracks.findViewById(R.id.back).performClick();
		assertEquals(songs.substring(0, songs.length() - 1), ((TextView) tracks.findViewById(R.id.path)).getText().toString());
	}
}
