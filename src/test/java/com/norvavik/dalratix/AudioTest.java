/*
 * Robolectric tests for sound and files: first they drive the song, pattern, sample, save and
 * track-list screens through their fragments, then they mix frames straight from the native mixer
 * and check exact sample values and onset frames. Helpers write mono 16-bit WAV samples of a
 * constant value, set one-frame clicks as notes, read channels, rate and frame count back from
 * exported WAV, OGG Vorbis and FLAC files, and wait on the progress view. Each test starts from a
 * new song and stops audio afterwards, and all of them share the Track singleton.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalratix.tiw.R;
import com.norvavik.dalratix.api.OnServiceListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Sound, .groove files and export (issue 4): the jobs through the app's screens, then the mixer's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	MainActivity a;
	/**
	 * One Track instance is shared by the app and the tests, so changes made here are what the
	 * screens and the mixer use.
	 */
	Track t = Track.instance();
	File root = new File(Environment.getExternalStorageDirectory(), "dalratix");

	@Before
	public void start() {
		a = Harness.startSong(); // a new track: no last track, no songs/yeah.groove
	}

	@After
	public void stop() {
		// Stops playback so the player does not run on into the next test.
		a.stopAudio();
	}

	// ---- jobs ----

	@Test
	public void playSongAndPatternTellsTheScreens() throws Exception {
		click(0, 0, 0);
		// The proxy counts step notifications and forwards every call to the app's own listener,
		// so the screens keep updating.
		OnServiceListener app = a.mOnServiceListener;
		int[] told = {0};
		Harness.service.get().setOnServiceListener((OnServiceListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {OnServiceListener.class}, (p, m, args) -> {
					told[0] += m.getName().equals("onServiceStepChanged") ? 1 : 0;
					return m.invoke(app, args);
				}));
		click("song", R.id.play);
		Harness.until(a::isPlaying); // the player thread sets it
		// Song play is play mode 2; pattern play below is 1.
		assertEquals(2, t.getPlayMode());
		Harness.until(() -> told[0] > 3);
		click("song", R.id.play);
		assertFalse(a.isPlaying());

		((SequencerFragment) frag("song")).onChannelClick(0);
		Harness.run();
		click("pattern", R.id.play);
		Harness.until(a::isPlaying); // the player thread sets it
		assertEquals(1, t.getPlayMode());
		click("pattern", R.id.play);
		assertFalse(a.isPlaying());
	}

	@Test
	public void longPressStopsAndRewinds() throws Exception {
		click(0, 0, 0);
		t.setOrder(t.createPattern(), 1, true); // position 1: silent
		((SequencerFragment) frag("song")).onCursorChanged(1);
		click("song", R.id.play);
		Harness.until(a::isPlaying); // the player thread sets it
		// A long press on play returns true, stops, and rewinds to position 0.
		assertTrue(view("song", R.id.play).performLongClick());
		assertFalse(a.isPlaying());
		assertNotEquals(0, mix(16)[0]); // the click of position 0 comes first
	}

	@Test
	public void previewPlaysAndLeavingTheSamplesScreenStopsIt() throws Exception {
		t.addSample(wav("tone", 1000, 8000), "tone", -1);
		a.openSampleList(0, 0);
		SampleListActivity s = Robolectric.buildActivity(SampleListActivity.class,
				shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		View list = s.getSupportFragmentManager().findFragmentByTag("list").getView();
		list.findViewById(R.id.preview).performClick();
		((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// With preview on, tapping the row plays the sample in play mode 0.
		Harness.until(() -> a.isPlaying() && t.getPlayMode() == 0);
		s.onBackPressed();
		Harness.run();
		assertFalse(a.isPlaying());
	}

	@Test
	public void saveScreenWritesGrooveAndTrackListLoadsIt() throws Exception {
		t.setPatternName(0, "verse");
		t.setTempo(133);
		click("song", R.id.save);
		// An empty name saves nothing: no progress shows and the title stays untitled.
		save("", 0);
		assertNotEquals(View.VISIBLE, a.mProgress.getVisibility());
		assertEquals("untitled", a.getTrackTitle());
		// Format 0 writes songs/mysong.groove, renames the track and clears the changed flag.
		save("mysong", 0);
		assertTrue(new File(root, "songs/mysong.groove").length() > 0);
		assertEquals("mysong", a.getTrackTitle());
		assertFalse(t.isModified());

		a.onBackPressed();
		a.createTrack();
		Harness.until(() -> t.getPatternName(0).isEmpty());
		TrackFragment list = openTrackList();
		list.mListView.performItemClick(new View(a), row(list, "mysong"), 0);
		// Loading is done once progress is gone and the song screen shows again; name and tempo
		// then come from the file.
		Harness.until(() -> a.mProgress.getVisibility() == View.GONE && frag("song").isVisible());
		assertEquals("verse", t.getPatternName(0));
		assertEquals(133, t.getTempo());
	}

	@Test
	public void removingInTheTrackListThenTappingTheNextLoadsIt() {
		for (int i = 1; i <= 2; i++) {
			// Each save gets its own tempo, so the loaded tempo shows which file was read.
			t.setTempo(100 + i);
			a.saveTrack("a" + i, 0, false);
			done();
		}
		TrackFragment list = openTrackList();
		int row = row(list, "a1");
		list.mListView.getOnItemLongClickListener().onItemLongClick(list.mListView, new View(a), row, 0);
		list.mRemove.performClick();
		assertFalse(new File(root, "songs/a1.groove").exists());
		// The list has shifted, so the same row index now points at a2, whose tempo of 102 is
		// loaded.
		list.mListView.performItemClick(new View(a), row, 0);
		done();
		assertEquals("a2", a.getTrackTitle());
		assertEquals(102, t.getTempo());
	}

	@Test
	public void exportWavOggFlacThroughTheSaveScreen() throws Exception {
		click(0, 0, 0);
		click("song", R.id.save);
		// Index 0 is the .groove format; only 1 to 3 export audio.
		String[] ext = {"", "wav", "ogg", "flac"};
		for (int f = 1; f <= 3; f++) {
			save("exp", f);
			File out = new File(root, "exported/exp." + ext[f]);
			assertEquals(out.getPath(), ShadowToast.getTextOfLatestToast());
			assertArrayEquals(ext[f], new long[] {2, 44100, 88200}, soundInfo(out)); // one 4 x 4 bar at 120
		}
		// Exporting leaves the track changed and untitled, unlike a song save.
		assertTrue(t.isModified());
		assertEquals("untitled", a.getTrackTitle());
	}

	@Test
	public void soundcloudAsksToInstallOrShares() throws Exception {
		click("song", R.id.save);
		view("save", R.id.format_ogg).performClick();
		view("save", R.id.soundcloud).performClick();
		((EditText) view("save", R.id.name)).setText("sc");
		click("save", R.id.save);
		// Without the sharing app installed, an install prompt shows and nothing is exported.
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("soundcloud-install"));
		assertFalse(new File(root, "exported/sc.ogg").exists());

		PackageInfo sc = new PackageInfo();
		sc.packageName = "com.soundcloud.android";
		sc.versionCode = 22;
		shadowOf(a.getPackageManager()).installPackage(sc);
		// Once the package is installed, the ogg is written and sent to it as a file URI stream.
		save("sc", 2);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals("com.soundcloud.android.SHARE", share.getAction());
		assertEquals(Uri.fromFile(new File(root, "exported/sc.ogg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void missingOrForeignGrooveGivesNewTrack() throws Exception {
		t.setPatternName(0, "x");
		// A missing file gives a fresh, unchanged, untitled track.
		a.loadTrack(new File(root, "songs/missing.groove").getPath());
		done();
		assertEquals("", t.getPatternName(0));
		assertEquals("untitled", a.getTrackTitle());
		assertFalse(t.isModified());
		// Content that is not a track also gives a fresh track with a single order position.
		Files.write(new File(root, "songs/foreign.groove").toPath(), "not a track".getBytes());
		t.setPatternName(0, "x");
		TrackFragment list = openTrackList();
		list.mListView.performItemClick(new View(a), row(list, "foreign"), 0);
		done();
		assertEquals("", t.getPatternName(0));
		assertEquals(1, t.getMaxOrder());
	}

	@Test
	public void unwritablePathEndsTheProgressWithoutAFile() {
		click("song", R.id.save);
		// A name inside a folder that does not exist writes neither song nor wav, and the progress
		// still ends.
		save("nodir/x", 0);
		save("nodir/x", 1);
		assertFalse(new File(root, "songs/nodir/x.groove").exists());
		assertFalse(new File(root, "exported/nodir/x.wav").exists());
		assertEquals("untitled", a.getTrackTitle());
	}

	@Test
	public void newTrackFromTheOverflowMenuAsksWhenModified() {
		t.setOrder(0, 3, true);
		newTrack();
		assertEquals(4, t.getMaxOrder());
		assertTrue(yes());
		Harness.until(() -> t.getMaxOrder() == 1);
		t.setOrder(0, 3, true);
		a.saveTrack("kept", 0, false);
		done();
		newTrack();
		// After a save the track is unchanged, so a new track starts without asking.
		assertFalse(yes());
		Harness.until(() -> t.getMaxOrder() == 1);
	}

	// ---- rules ----

	@Test
	public void stepTimingFollowsTempoAndMeasureWithoutDrift() throws Exception {
		click(0, 0, 0);
		t.setPatternMeasure(0, 5, 3);
		for (int s = 1; s < 15; s++) {
			t.setNote(0, 0, s, true);
		}
		t.setTempo(130);
		t.playPattern(0);
		// The first call clears any change flag left from before.
		t.isStepChanged();
		assertFalse(t.isStepChanged());
		List<Integer> on = onsets(mix(44100 * 7)); // 3 loops
		assertTrue(t.isStepChanged());
		assertFalse(t.isStepChanged());
		// A step lasts 44100 × 60 / (130 × 3) ≈ 6784.6 frames, so 308700 frames hold steps 0 to
		// 45, which gives 46 onsets.
		assertEquals(46, on.size());
		for (int k = 0; k < on.size(); k++) {
			// Each onset is ceil(k × 2646000 / 390), worked out from k rather than by adding
			// rounded step lengths, so no error builds up; step 1 starts at 6785.
			assertEquals(-Math.floorDiv(-k * 44100L * 60, 130 * 3), (long) on.get(k));
		}
	}

	@Test
	public void soloMuteGainAndPanMix() throws Exception {
		click(0, 0, 0);
		click(0, 1, 0);
		t.setChannelSampleId(0, 1, t.addSample(wav("low", 1, 8000), "low", -1));
		t.setChannelVolume(0, 0, 50);
		t.setChannelPan(0, 1, 0f); // left only
		t.setPatternVolume(0, 80);
		// Channel 0 gives 16000 × 0.5 × 0.8 = 6400 to each side, and channel 1's 8000 × 0.8 = 6400
		// goes only to the left.
		assertMix(0, 6400 + 6400, 6400);
		// State 2 drops channel 0, leaving channel 1 on the left; state 1 below keeps only channel
		// 0.
		t.setChannelState(0, 0, 2);
		assertMix(0, 6400, 0);
		t.setChannelState(0, 0, 1);
		t.setPatternState(0, 2); // pattern states don't count in the pattern editor
		assertMix(0, 6400, 6400);

		t.setPatternState(0, 0);
		t.setOrder(t.createPattern(), 0, true);
		click(1, 0, 0);
		// Pattern 1's full-level click adds 16000 on both sides to pattern 0's 6400.
		assertMix(-1, 6400 + 16000, 6400 + 16000);
		// Pattern state 1 keeps only pattern 1; state 2 drops it.
		t.setPatternState(1, 1);
		assertMix(-1, 16000, 16000);
		t.setPatternState(1, 2);
		assertMix(-1, 6400, 6400);
		t.playList();
		assertEquals(List.of(0), onsets(mix(88200))); // silence where no note is set
	}

	@Test
	public void songPositionsAndExportLength() throws Exception {
		click(0, 0, 0);
		t.setPatternMeasure(0, 2, 4);
		int p = t.createPattern();
		t.setPatternMeasure(p, 3, 2);
		t.setOrder(p, 0, true);
		t.setOrder(0, 2, true); // positions: 3 beats, empty (4), 2 beats
		t.setTempo(130);
		t.playList();
		// At 130 a beat is 2646000 / 130 ≈ 20353.8 frames; position 2 starts after 7 beats,
		// ceil(142476.9) = 142477, and the song loops at 9 beats.
		assertEquals(List.of(0, 142477, 183185), onsets(mix(183200)));
		File wav = new File(root, "exported/len.wav");
		assertEquals(0, t.saveTrack(wav.getPath(), 1));
		assertArrayEquals(new long[] {2, 44100, 183185}, soundInfo(wav)); // ceil(9 beats x 60 x 44100 / 130)

		t.setOrder(0, 0, false);
		t.setOrder(0, 2, false);
		t.setOrder(p, 0, false);
		// With nothing ordered, the save fails with a negative result and writes no file, and
		// playing gives silence.
		assertTrue(t.saveTrack(new File(root, "exported/none.wav").getPath(), 1) < 0);
		assertFalse(new File(root, "exported/none.wav").exists());
		t.playList();
		assertEquals(List.of(), onsets(mix(44100)));
	}

	@Test
	public void previewPlaysTheFileOnceThenSilence() throws Exception {
		String tone = wav("tone", 1000, 8000);
		for (int i = 0; i < 2; i++) {
			t.playFile(tone);
			short[] b = mix(1200);
			// Frame 999, the tone's last, still holds 8000 within 1, and frame 1000 is silent; the
			// second round checks that replaying starts over.
			assertEquals(8000, b[2 * 999], 1);
			assertEquals(0, b[2 * 1000]);
		}
	}

	@Test
	public void saveLoadRoundTripSoundsTheSame() throws Exception {
		click(0, 0, 0);
		t.setChannelSampleId(0, 1, t.addSample(wav("tone", 1000, 8000), "tone", -1));
		t.setPitch(0, 1, 4, 72);
		t.setPatternMeasure(0, 3, 4);
		t.setChannelPan(0, 0, 0.2f);
		t.setChannelVolume(0, 1, 70);
		t.setPatternVolume(0, 60);
		t.setPatternName(0, "a");
		t.setOrder(t.createPattern(), 1, true);
		t.setTempo(150);
		t.playList();
		short[] before = mix(44100 * 3);
		File f = new File(root, "songs/trip.groove");
		assertEquals(0, t.saveTrack(f.getPath(), 0));
		t.createNewTrack();
		assertEquals(0, t.loadTrack(f.getPath(), Utils.getAppDirectory(".cache")));
		assertFalse(t.isModified());
		assertEquals("a", t.getPatternName(0));
		assertEquals(2, t.getMaxOrder());
		t.playList();
		// The reloaded track must mix exactly the same frames.
		assertArrayEquals(before, mix(44100 * 3));
	}

	// ---- helpers ----

	/** Sets a note at (pattern, channel, step) with a one-frame click (16000) as the channel's sample. */
	void click(int p, int c, int step) throws Exception {
		t.setChannelSampleId(p, c, t.addSample(wav("click", 1, 16000), "click", -1));
		t.setNote(p, c, step, true);
	}

	String wav(String name, int frames, int value) throws Exception {
		File f = new File(root, "samples/" + name + ".wav");
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
		// Mono 16-bit PCM at 44100 makes a byte rate of 88200 and a block align of 2; the RIFF
		// size is 36 plus the data bytes.
		b.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(2 * frames);
		while (b.hasRemaining()) {
			b.putShort((short) value);
		}
		Files.write(f.toPath(), b.array());
		return f.getPath();
	}

	static short[] mix(int frames) {
		short[] b = new short[2 * frames];
		// nativeProcess must report the whole buffer as filled.
		assertEquals(b.length, new AudioPlayer().nativeProcess(b));
		return b;
	}

	static List<Integer> onsets(short[] b) {
		List<Integer> on = new ArrayList<>();
		for (int i = 0; i < b.length; i += 2) {
			// An onset is a nonzero left sample at frame 0 or after a silent one; halving the
			// index gives its frame.
			if (b[i] != 0 && (i == 0 || b[i - 2] == 0)) {
				on.add(i / 2);
			}
		}
		return on;
	}

	/** The first frame (left, right) of pattern p (-1: the song), against the expected values. */
	void assertMix(int p, int left, int right) {
		if (p < 0) {
			t.playList();
		} else {
			t.playPattern(p);
		}
		short[] b = mix(1);
		assertEquals(left, b[0], 2);
		assertEquals(right, b[1], 2);
	}

	/** {channels, rate, frames} read from a WAV, OGG Vorbis or FLAC file's headers. */
	static long[] soundInfo(File f) throws Exception {
		byte[] d = Files.readAllBytes(f.toPath());
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		String s = new String(d, StandardCharsets.ISO_8859_1);
		if (s.startsWith("fLaC")) { // STREAMINFO: rate 20 bits, channels-1 3, bits-1 5, frames 36
			// Eight bytes from offset 18: past the 4-byte marker, the 4-byte block header and 10
			// bytes of block and frame size fields.
			long v = ByteBuffer.wrap(d, 18, 8).getLong();
			return new long[] {((v >>> 41) & 7) + 1, v >>> 44, v & 0xFFFFFFFFFL};
		}
		if (s.startsWith("OggS")) { // vorbis id header in the first page, frames = last page's granule
			// The 27-byte page header, a one-byte segment table and the packet type byte put
			// "vorbis" at 29; after its 4-byte version, channels sit at 39 and the rate at 40.
			assertEquals("vorbis", s.substring(29, 35));
			return new long[] {d[39], b.getInt(40), b.getLong(s.lastIndexOf("OggS") + 6)};
		}
		assertTrue(s.startsWith("RIFF") && s.startsWith("WAVE", 8));
		int fmt = s.indexOf("fmt "), data = s.indexOf("data"), loud = 0;
		for (int i = data + 8; i < d.length; i += 2) {
			loud = Math.max(loud, Math.abs(b.getShort(i)));
		}
		assertTrue(loud > 1000);
		// Channels are 10 bytes into the fmt chunk and the rate 12; data bytes divided by 4 gives
		// frames of 16-bit stereo.
		return new long[] {b.getShort(fmt + 10), b.getInt(fmt + 12), b.getInt(data + 4) / 4};
	}

	BaseFragment frag(String tag) {
		return (BaseFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	View view(String tag, int id) {
		return frag(tag).getView().findViewById(id);
	}

	void click(String tag, int id) {
		assertTrue(view(tag, id).performClick());
		Harness.run();
	}

	/** On the save screen: name, format button, save, until the progress view ends. */
	void save(String name, int format) {
		// Format index 0 is groove, then wav, ogg and flac, matching the export test's extensions.
		view("save", new int[] {R.id.format_gm, R.id.format_wav, R.id.format_ogg, R.id.format_flac}[format])
				.performClick();
		((EditText) view("save", R.id.name)).setText(name);
		click("save", R.id.save);
		done();
	}

	void done() {
		Harness.until(() -> a.mProgress.getVisibility() != View.VISIBLE);
	}

	/** Answers yes if the unsaved-changes dialog shows. */
	boolean yes() {
		DialogFragment ask = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("unsaved");
		if (ask != null) {
			((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Harness.run();
		}
		// Tells whether the question was asked, which the new-track test checks.
		return ask != null;
	}

	TrackFragment openTrackList() {
		click("song", R.id.load);
		yes();
		return (TrackFragment) frag("track");
	}

	static int row(TrackFragment list, String name) {
		for (int i = 0; i < list.mData.size(); i++) {
			if (name.equals(list.mData.get(i).get("key"))) {
				return i;
			}
		}
		// Unlike AppTest's row, a missing name fails the test.
		throw new AssertionError(name);
	}

	void newTrack() {
		click("song", R.id.more);
		((SequencerFragment) frag("song")).mDrawerList.performItemClick(null, 0, 0);
		Harness.run();
	}
}
