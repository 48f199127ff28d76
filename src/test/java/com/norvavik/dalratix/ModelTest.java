/*
 * Runs the track model through the app's own screens: grid taps, long presses with drawer menus,
 * dialogs, the sample list activity, file loading and saving, checking Track after each step. Each
 * test starts on the song screen through Harness.startSong, and every helper that acts on the UI
 * ends with Harness.run, so started service intents and posted looper work finish before
 * asserting. x and row place taps without any scroll offset, so they assume unscrolled grids. seq
 * gives an unlaid view an 800×480 layout, and rotate replaces a with the recreated activity, so
 * later lookups must go through the new one.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalratix.tiw.R;
import com.dalratix.tiw.TiwMainActivity;
import com.norvavik.dalratix.ui.PaintManager;
import com.norvavik.dalratix.ui.PatternSequencer;
import com.norvavik.dalratix.ui.PitchSequencer;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.dalratix.ui.SongSequencer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Issue 3: the track model behind Track, driven through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	TiwMainActivity a;
	Track t;

	@Before
	public void start() {
		// t is the Track singleton shared with the app, so its state persists across screens.
		a = Harness.startSong();
		t = Track.instance();
	}

	// ---- jobs ----

	@Test
	public void songScreenEditsPatternsAndOrder() throws Exception {
		// Harness sets showTutorial, so the tutorial fragment shows at launch.
		assertNotNull(frag(a, "tutorial"));
		assertFalse(t.isModified());
		Fragment song = frag(a, "song");
		SongSequencer s = (SongSequencer) seq(song);
		assertEquals(1, s.getChannelCount());
		assertTrue(t.getOrder(0, 0));
		// A new track has one pattern, on at step 0; setting step 3 makes the order 4 steps long.
		tap(s, 3, 0);
		assertTrue(t.getOrder(0, 3));
		assertEquals(4, t.getMaxOrder());
		tap(s, 3, 0);
		assertFalse(t.getOrder(0, 3));
		// Channel menu item 4 is remove; the only pattern is kept.
		menu(song, s, 0, 4); // remove the last one: kept
		assertEquals(1, s.getChannelCount());
		click(song, R.id.add);
		assertEquals(2, s.getChannelCount());
		// Item 3 opens the rename dialog, tagged "rename".
		menu(song, s, 0, 3); // rename
		DialogFragment d = (DialogFragment) frag(a, "rename");
		((EditText) d.getDialog().findViewById(R.id.name)).setText("Intro");
		d.getDialog().findViewById(R.id.apply).performClick();
		assertEquals("Intro", t.getPatternName(0));
		// Item 2 clones into the row after it, copying the name but not the order.
		menu(song, s, 0, 2); // clone: after it, same name, empty order row
		assertEquals(3, s.getChannelCount());
		assertEquals("Intro", t.getPatternName(1));
		assertFalse(t.getOrder(1, 0));
		// Item 0 moves up and item 1 down; neither moves past the ends.
		menu(song, s, 0, 0); // up from the top, down from the bottom: nothing
		menu(song, s, 2, 1);
		assertTrue(t.getOrder(0, 0));
		assertEquals("", t.getPatternName(2));
		// Moving pattern 0 down carries its order row with it.
		menu(song, s, 0, 1); // down
		assertTrue(t.getOrder(1, 0));
		assertFalse(t.getOrder(0, 0));
		// Removing the moved pattern drops its order at step 0, leaving an empty order.
		menu(song, s, 1, 4); // remove
		assertEquals(2, s.getChannelCount());
		assertEquals(0, t.getMaxOrder());
		assertTrue(t.isModified());
	}

	@Test
	public void patternEditorNotesGridClipboardShiftMixer() throws Exception {
		Fragment p = openPattern();
		PatternSequencer s = (PatternSequencer) seq(p);
		tap(s, 2, 1);
		assertTrue(t.getNote(0, 1, 2));
		tap(s, 2, 1);
		assertFalse(t.getNote(0, 1, 2));
		// Set again so channel 1 has a note at step 2 for the shifts below.
		tap(s, 2, 1);
		click(p, R.id.grid);
		// The stepper buttons are found through the dialog's root view.
		View g = ((DialogFragment) frag(a, "PatternGridDialog")).getDialog().findViewById(R.id.beats).getRootView();
		// Twenty presses each way clamp at 1 beat and 16 steps.
		for (int i = 0; i < 20; i++) {
			g.findViewById(R.id.beat_dec).performClick();
			g.findViewById(R.id.step_inc).performClick();
		}
		assertMeasure(1, 16);
		// The opposite presses clamp at 16 beats and 2 steps.
		for (int i = 0; i < 20; i++) {
			g.findViewById(R.id.beat_inc).performClick();
			g.findViewById(R.id.step_dec).performClick();
		}
		assertMeasure(16, 2);
		// Twelve beat decrements take 16 to 4; only the first two rounds raise steps, 2 to 4.
		for (int i = 0; i < 12; i++) {
			g.findViewById(R.id.beat_dec).performClick();
			g.findViewById(i < 2 ? R.id.step_inc : R.id.beats).performClick();
		}
		assertMeasure(4, 4);
		((DialogFragment) frag(a, "PatternGridDialog")).dismiss();
		// whole pattern: shift -3 wraps step 2 to 15
		more(p, 3);
		shift(-3);
		assertTrue(t.getNote(0, 1, 15));
		assertFalse(t.getNote(0, 1, 2));
		// one channel: copy 1, paste into 4, clear 1, shift 4 by +1 wraps to 0
		menu(p, s, 1, 1);
		menu(p, s, 4, 2);
		menu(p, s, 1, 3);
		assertTrue(t.getNote(0, 4, 15));
		assertFalse(t.getNote(0, 1, 15));
		menu(p, s, 4, 4);
		// Shifting channel 4 by one wraps step 15 to 0.
		shift(1);
		assertTrue(t.getNote(0, 4, 0));
		// whole pattern: copy, clear, paste
		more(p, 0);
		more(p, 2);
		assertFalse(t.getNote(0, 4, 0));
		more(p, 1);
		assertTrue(t.getNote(0, 4, 0));
		// mixer: a tap mid-bar sets the volume, S and M set the state; panning likewise
		click(p, R.id.mixer);
		int y = row(s, 3), mid = s.getWidth() / 2;
		tapAt(s, mid, y);
		// Within 1 of 50, since the tap maps through integer steps.
		assertEquals(50, s.getChannelVolume(3), 1);
		Rect b = (Rect) field(s, "buttonRect");
		int bw = (Integer) field(s, "buttonWidth");
		// One and two button widths right of buttonRect's centre land on S and M.
		tapAt(s, b.centerX() + bw, y);
		assertEquals(1, t.getChannelState(0, 3));
		// isChannelEnabled is static; with channel 3 solo, channel 2 is off.
		assertEquals(false, call(PatternSequencer.class, "isChannelEnabled", 2));
		tapAt(s, b.centerX() + 2 * bw, y);
		assertEquals(2, t.getChannelState(0, 3));
		// Muted, channel 3 is off and channel 2 is on again.
		assertEquals(false, call(PatternSequencer.class, "isChannelEnabled", 3));
		assertEquals(true, call(PatternSequencer.class, "isChannelEnabled", 2));
		click(p, R.id.panning);
		// One pixel left of the slider's right end gives a pan close to 1.
		tapAt(s, s.getWidth() - (Integer) field(s, "mChanWidth") - (int) (float) (Float) field(s, "padding") - 1, y);
		assertEquals(1f, s.getChannelPan(3), 0.02f);
		assertTrue(t.isModified());
	}

	@Test
	public void pitchEditorSetsKeysMuteSolo() throws Exception {
		Fragment p = openPattern();
		// Channel menu item 0 opens the pitch editor of channel 5.
		menu(p, seq(p), 5, 0);
		Fragment f = frag(a, "pitch");
		PitchSequencer s = (PitchSequencer) seq(f);
		int h = (Integer) field(s, "mChanHeight"), off = (Integer) field(s, "mChanOffset");
		// Row 2's centre, shifted by the part of a key the view is scrolled.
		int y = h * 2 + h / 2 + off % h, x = x(s, 6);
		tapAt(s, x, y);
		assertTrue(t.getNote(0, 5, 6));
		// the step shows at the key tapped, and nowhere else in its column
		Bitmap bm = draw(s);
		assertEquals(PaintManager.DEFAULT_COLOR, bm.getPixel(x, y));
		// The keys just above and below show no step in that column.
		assertNotEquals(PaintManager.DEFAULT_COLOR, bm.getPixel(x, y + h));
		assertNotEquals(PaintManager.DEFAULT_COLOR, bm.getPixel(x, y - h));
		// Solo gives state 1, mute 2, and mute again 0.
		click(f, R.id.solo);
		assertEquals(1, t.getChannelState(0, 5));
		click(f, R.id.mute);
		assertEquals(2, t.getChannelState(0, 5));
		click(f, R.id.mute);
		assertEquals(0, t.getChannelState(0, 5));
	}

	@Test
	public void samplesAddAssignReplaceRemove() throws Exception {
		String dir = Utils.getAppDirectory("samples");
		// a.wav and b.wav differ in rate and length; bad.wav holds text and must be rejected.
		wav(dir + "a.wav", 22050, 300);
		wav(dir + "b.wav", 44100, 100);
		try (FileOutputStream o = new FileOutputStream(dir + "bad.wav")) {
			o.write("not audio".getBytes());
		}
		Fragment p = openPattern();
		PatternSequencer s = (PatternSequencer) seq(p);
		FragmentActivity l = samples(s);
		addFile(l, "a.wav", 1);
		assertEquals("a.wav", t.getSampleName(0));
		// Long-press then replace: b.wav takes a.wav's slot 0, so the count stays 1.
		longClick(l, 0);
		l.findViewById(R.id.replace).performClick();
		addFile(l, "b.wav", 1);
		assertEquals("b.wav", t.getSampleName(0));
		addFile(l, "a.wav", 2);
		// A file that is not audio leaves the count at 2 and shows the bad_sample toast.
		addFile(l, "bad.wav", 2);
		assertEquals(l.getString(R.string.bad_sample), ShadowToast.getTextOfLatestToast());
		l.getSupportFragmentManager().popBackStackImmediate();
		ListView list = list(l, "list");
		assertEquals(2, list.getCount());
		// Choosing position 1 finishes the list; Harness.run delivers the result to the pattern
		// editor.
		list.performItemClick(null, 1, 0); // assign a.wav (id 1) to channel 2
		assertTrue(l.isFinishing());
		Harness.run();
		assertEquals("a.wav", call(PatternSequencer.class, "getChannelName", 2));
		l = samples(s);
		// Removing id 0 shifts a.wav to id 0, and channel 2 follows it.
		longClick(l, 0); // remove b.wav: a.wav moves down to id 0
		l.findViewById(R.id.remove).performClick();
		assertEquals(1, t.getSampleCount());
		assertEquals("a.wav", call(PatternSequencer.class, "getChannelName", 2));
		longClick(l, 0); // remove a.wav: channel 2 has none
		l.findViewById(R.id.remove).performClick();
		assertEquals("", call(PatternSequencer.class, "getChannelName", 2));
	}

	@Test
	public void leavingAChangedTrackAsksFirst() throws Exception {
		Fragment song = frag(a, "song");
		// More menu item 0 makes a new track; an unchanged track asks nothing.
		more(song, 0); // new track, unchanged: no question
		assertNull(frag(a, "unsaved"));
		tap(seq(song), 2, 0);
		assertTrue(t.isModified());
		// Back on a modified track asks the quit question.
		a.onBackPressed(); // the quit question
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.quit_message), shadowOf(q).getMessage().toString());
		q.dismiss();
		// The new-track request now goes through the "unsaved" dialog; its positive button ends
		// with an unmodified track without the step 2 order.
		more(song, 0);
		((AlertDialog) ((DialogFragment) frag(a, "unsaved")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.until(() -> !t.isModified());
		assertFalse(t.getOrder(0, 2));
	}

	@Test
	public void dialogsGoOnWithTheirPatternAndListenerAfterARotation() throws Exception {
		String songs = Utils.getAppDirectory("songs");
		// A zip holding one empty beat.groove entry.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(songs + "more.zip"))) {
			z.putNextEntry(new ZipEntry("beat.groove"));
		}
		a.openTrackList();
		AppTest.tap(list(a, "track"), "more.zip");
		// Rotating before answering; the dialog must still carry out the unzip to
		// more/beat.groove.
		rotate();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.until(() -> new File(songs + "more/beat.groove").exists());
		a.onBackPressed();
		Fragment song = frag(a, "song");
		click(song, R.id.add);
		// The rename must still apply to pattern 1 after the rotation.
		menu(song, seq(song), 1, 3); // rename the second pattern
		rotate();
		View v = ((DialogFragment) frag(a, "rename")).getDialog().findViewById(R.id.apply).getRootView();
		((EditText) v.findViewById(R.id.name)).setText("Verse");
		v.findViewById(R.id.apply).performClick();
		assertEquals("Verse", t.getPatternName(1));
		// Step -1 taps row 1's name, opening pattern 1.
		tap(seq(frag(a, "song")), -1, 1);
		Fragment p = frag(a, "pattern");
		t.setNote(1, 2, 0, true);
		menu(p, seq(p), 2, 4); // shift channel 2 by +2
		v = ((DialogFragment) frag(a, "shift")).getDialog().findViewById(R.id.apply).getRootView();
		v.findViewById(R.id.plus).performClick();
		v.findViewById(R.id.plus).performClick();
		// The shift of 2 chosen before the rotation must survive it: step 0 moves to 2.
		rotate();
		((DialogFragment) frag(a, "shift")).getDialog().findViewById(R.id.apply).performClick();
		assertTrue(t.getNote(1, 2, 2) && !t.getNote(1, 2, 0));
	}

	// ---- rules ----

	@Test
	public void shiftWrapsClipboardKindsSoloMute() throws Exception {
		t.setNote(0, 0, 0, true);
		t.setNote(0, 1, 15, true);
		// Arguments are pattern, channel (-1 for all) and amount; 17 wraps to 1, moving 0 to 1 and
		// 15 to 0.
		t.shift(0, -1, 17); // all channels, 17 = 1 in 16 steps
		assertTrue(t.getNote(0, 0, 1) && t.getNote(0, 1, 0) && !t.getNote(0, 0, 0));
		// Channel 0 only: 1 - 2 wraps to 15, while channel 1 stays at 0.
		t.shift(0, 0, -2);
		assertTrue(t.getNote(0, 0, 15) && t.getNote(0, 1, 0));
		// a channel clip pastes only into a channel, a pattern clip only into a pattern
		int q = t.createPattern();
		// A channel clip of channel 1 ignores a pattern target, and pasting into channel 7 brings
		// its step 0.
		t.copy(0, 1);
		t.paste(q, -1);
		assertFalse(t.getNote(q, 1, 0));
		t.paste(q, 7);
		assertTrue(t.getNote(q, 7, 0));
		// A pattern clip ignores a channel target; pasted whole it replaces every channel,
		// emptying channel 7.
		t.copy(0, -1);
		t.paste(q, 3);
		assertFalse(t.getNote(q, 3, 15));
		t.paste(q, -1);
		assertTrue(t.getNote(q, 0, 15) && !t.getNote(q, 7, 0));
		// a muted pattern is silent; once one is solo, only solo ones sound
		t.createPattern();
		t.setPatternState(1, 2);
		assertArrayEquals(new Object[] {true, false, true}, enabled());
		t.setPatternState(2, 1);
		assertArrayEquals(new Object[] {false, false, true}, enabled());
	}

	@Test
	public void grooveRoundTripAndForeignFile() throws Exception {
		String songs = Utils.getAppDirectory("songs"), cache = Utils.getAppDirectory(".cache");
		wav(songs + "k.wav", 44100, 200);
		// The first sample gets id 0.
		assertEquals(0, t.addSample(songs + "k.wav", "k.wav", -1));
		t.setChannelSampleId(0, 2, 0);
		t.setPitch(0, 2, 5, 72);
		t.setPatternName(0, "Verse");
		t.setTempo(133);
		// A save returns 0 and clears the modified flag.
		assertEquals(0, t.saveTrack(songs + "x.groove", 0));
		assertFalse(t.isModified());
		// The wav is deleted, so loading must restore the sample from the groove file into the
		// cache.
		new File(songs + "k.wav").delete();
		t.createNewTrack();
		// Tempo 90 before loading, so reading 133 proves it came from the file.
		t.setTempo(90);
		assertTrue(t.loadTrack(songs + "x.groove", cache) >= 0);
		assertEquals("Verse", t.getPatternName(0));
		assertTrue(t.getNote(0, 2, 5) && t.getOrder(0, 0));
		assertEquals(133, t.getTempo());
		assertEquals("k.wav", t.getSampleName(0));
		// 200 frames of 2 bytes plus the 44-byte header make 444 bytes, above 400.
		assertTrue(t.getSamplePath(0).startsWith(cache) && new File(t.getSamplePath(0)).length() > 400);
		// a foreign file leaves the track as it was
		assertTrue(t.loadTrack(songs + "k.groove", cache) < 0);
		assertTrue(t.loadTrack(t.getSamplePath(0), cache) < 0);
		assertEquals("Verse", t.getPatternName(0));
		assertFalse(t.isModified());
	}

	// ---- helpers ----

	static Fragment frag(FragmentActivity f, String tag) {
		// Running first lets pending fragment transactions land before the lookup.
		Harness.run();
		return f.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		Harness.run();
	}

	Fragment openPattern() throws Exception {
		tap(seq(frag(a, "song")), -1, 0);
		return frag(a, "pattern");
	}

	static Object field(Object o, String name) throws Exception {
		// Only fields declared on Sequencer itself are found.
		Field f = Sequencer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Object call(Class<?> c, String name, int arg) throws Exception {
		Method m = c.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		// Invoked with a null receiver, so the method must be static.
		return m.invoke(null, arg);
	}

	static Sequencer seq(Fragment f) {
		// The grid is the first child of the fragment's content container.
		Sequencer s = (Sequencer) ((ViewGroup) f.getView().findViewById(R.id.content)).getChildAt(0);
		// An unlaid view gets a fixed 800×480 layout; the draw then sets its geometry.
		if (s.getWidth() == 0) {
			s.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
			s.layout(0, 0, 800, 480);
		}
		draw(s);
		return s;
	}

	static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static int x(Sequencer s, int step) throws Exception {
		int w = (Integer) field(s, "mStepWidth"), c = (Integer) field(s, "mChanWidth");
		// Step -1 means the name column's centre; no horizontal scroll is subtracted.
		return step < 0 ? c / 2 : c + step * w + w / 2;
	}

	static int row(Sequencer s, int r) throws Exception {
		int h = (Integer) field(s, "mChanHeight");
		// No vertical scroll is subtracted.
		return r * h + h / 2;
	}

	static void touch(View v, int action, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tapAt(Sequencer s, int x, int y) {
		touch(s, MotionEvent.ACTION_DOWN, x, y);
		touch(s, MotionEvent.ACTION_UP, x, y);
		Harness.run();
	}

	/** taps the cell at step and row (step -1: the row's name) */
	static void tap(Sequencer s, int step, int r) throws Exception {
		tapAt(s, x(s, step), row(s, r));
	}

	/** long press on a row's name, then that item of the drawer menu */
	static void menu(Fragment f, Sequencer s, int r, int item) throws Exception {
		touch(s, MotionEvent.ACTION_DOWN, x(s, -1), row(s, r));
		// performLongClick between DOWN and UP stands in for holding the press.
		s.performLongClick();
		touch(s, MotionEvent.ACTION_UP, x(s, -1), row(s, r));
		drawer(f, item);
	}

	static void more(Fragment f, int item) {
		click(f, R.id.more);
		drawer(f, item);
	}

	void rotate() {
		Harness.activity.recreate();
		Harness.run();
		a = Harness.activity.get();
	}

	static void drawer(Fragment f, int item) {
		ListView l = (ListView) f.getView().findViewById(R.id.drawer);
		// Passes a freshly built item view for the clicked position.
		l.performItemClick(l.getAdapter().getView(item, null, l), item, 0);
		Harness.run();
	}

	void shift(int n) {
		// Clicks minus or plus |n| times, then applies.
		View v = ((DialogFragment) frag(a, "shift")).getDialog().findViewById(R.id.apply).getRootView();
		for (int i = 0; i < Math.abs(n); i++) {
			v.findViewById(n < 0 ? R.id.minus : R.id.plus).performClick();
		}
		v.findViewById(R.id.apply).performClick();
		Harness.run();
	}

	void assertMeasure(int beats, int steps) {
		int[] m = new int[2];
		// Fills m with beats, then steps, of pattern 0.
		t.getPatternMeasure(0, m);
		assertArrayEquals(new int[] {beats, steps}, m);
	}

	Object[] enabled() throws Exception {
		Object[] r = new Object[3];
		for (int i = 0; i < 3; i++) {
			// The song grid's static check, for patterns 0 to 2.
			r[i] = call(SongSequencer.class, "isChannelEnabled", i);
		}
		return r;
	}

	/** taps the channel-2 name in the pattern editor: the sample list it starts */
	FragmentActivity samples(Sequencer s) throws Exception {
		// Tapping channel 2's name starts SampleListActivity for a result; it is built from that
		// captured intent.
		tap(s, -1, 2);
		return Robolectric.buildActivity(SampleListActivity.class,
				shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
	}

	static ListView list(FragmentActivity l, String tag) {
		return (ListView) frag(l, tag).getView().findViewById(R.id.list);
	}

	static void longClick(FragmentActivity l, int i) {
		ListView v = list(l, "list");
		// Calls the long-click listener directly instead of simulating a long press.
		v.getOnItemLongClickListener().onItemLongClick(v, v.getAdapter().getView(i, null, v), i, 0);
	}

	/** opens the file browser unless open, taps the file, waits for the service: count samples in the bank */
	void addFile(FragmentActivity l, String name, int count) {
		// The add button opens the file browser "files" unless it is already showing.
		if (frag(l, "files") == null || frag(l, "files").isHidden()) {
			l.findViewById(R.id.add).performClick();
		}
		ListView v = list(l, "files");
		for (int i = 0; i < v.getCount(); i++) {
			// List items are maps whose "key" entry is the file name.
			if (name.equals(((Map<?, ?>) v.getAdapter().getItem(i)).get("key"))) {
				v.performItemClick(v.getAdapter().getView(i, null, v), i, 0);
			}
		}
		// Waits for the expected count and then either the browser closing or a toast, which the
		// rejected-file case shows.
		Harness.until(() -> t.getSampleCount() == count && (frag(l, "files") == null || ShadowToast.shownToastCount() > 0));
	}

	/** a mono 16-bit PCM WAV */
	static void wav(String path, int rate, int frames) throws IOException {
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(path))) {
			o.writeBytes("RIFF");
			// DataOutputStream writes big-endian, so each int is byte-reversed to get WAV's
			// little-endian order.
			o.writeInt(Integer.reverseBytes(36 + 2 * frames));
			o.writeBytes("WAVEfmt ");
			o.writeInt(Integer.reverseBytes(16));
			// Two 16-bit fields in one int: format 1 (PCM) in the low half, 1 channel in the high
			// half.
			o.writeInt(Integer.reverseBytes(1 | 1 << 16));
			o.writeInt(Integer.reverseBytes(rate));
			o.writeInt(Integer.reverseBytes(rate * 2));
			// Block align 2 and 16 bits per sample, packed the same way.
			o.writeInt(Integer.reverseBytes(2 | 16 << 16));
			o.writeBytes("data");
			o.writeInt(Integer.reverseBytes(2 * frames));
			for (int i = 0; i < frames; i++) {
				// i * 997 cut to a short gives varied, nonzero sample data.
				o.writeShort(Short.reverseBytes((short) (i * 997)));
			}
		}
	}
}
