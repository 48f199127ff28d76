/*
 * Drives the song, pattern and pitch grid views under Robolectric with synthetic touch events,
 * then checks both the Track model and what the views drew: pixels of their grid bitmap and the
 * texts recorded by the ShadowCanvas. Private geometry fields read by reflection (cell sizes and
 * scroll offsets) let cx and cy compute on-screen cell centres, so the assertions follow the real
 * layout at any scroll. The fields a and t are set by song(), which every test calls first. The
 * field drawn holds only the latest draw, so texts and row report what the last draw call
 * produced.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.dalratix.tiw.R;
import com.dalratix.tiw.TiwMainActivity;
import com.norvavik.dalratix.ui.PaintManager;
import com.norvavik.dalratix.ui.PatternSequencer;
import com.norvavik.dalratix.ui.PitchSequencer;
import com.norvavik.dalratix.ui.Sequencer;
import com.norvavik.dalratix.ui.SongSequencer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The song, pattern and pitch grids (drawn by libloop) as the app shows and edits them. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
	/**
	 * Exact colour of a set cell; every cell check compares getPixel against it with ==, so any
	 * blending at the cell centre would fail.
	 */
	static final int SET = PaintManager.DEFAULT_COLOR;
	TiwMainActivity a;
	Track t;
	/**
	 * Shadow of the canvas from the most recent draw; texts() reads its text history, which stays
	 * stale until draw runs again.
	 */
	ShadowCanvas drawn;

	/**
	 * getDeclaredField searches only class c itself, so callers pass Sequencer.class for the
	 * fields declared there; reflection failures become AssertionErrors, so helpers need no throws
	 * clause.
	 */
	static Object get(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The geometry the view worked out (Sequencer.init). */
	static int g(Sequencer v, String name) {
		// Goes through Number so the field may be any boxed numeric type.
		return ((Number) get(v, Sequencer.class, name)).intValue();
	}

	/**
	 * Column centre of a step: past the name column, step widths along, minus the horizontal
	 * scroll, plus half a step. With chanWidth 100, stepWidth 40 and offset 0, step 2 gives 100 +
	 * 80 + 20 = 200.
	 */
	static int cx(Sequencer v, int step) {
		return g(v, "mChanWidth") + step * g(v, "mStepWidth") - g(v, "mOffset") + g(v, "mStepWidth") / 2;
	}

	/**
	 * Row centre with the vertical scroll taken off. With chanHeight 50 and chanOffset 25, row 1
	 * gives 50 - 25 + 25 = 50.
	 */
	static int cy(Sequencer v, int row) {
		return row * g(v, "mChanHeight") - g(v, "mChanOffset") + g(v, "mChanHeight") / 2;
	}

	/** Draws the view as Android would and returns the grid bitmap it drew over its canvas. */
	Bitmap draw(Sequencer v) {
		// Sized from the view, so the view must already be laid out; a zero width makes
		// createBitmap throw.
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(c);
		drawn = shadowOf(c);
		// Pixels are read from the view's own mCanvas bitmap, not from c, and the field is looked
		// up on the concrete class, so each subclass must declare it.
		return (Bitmap) get(v, v.getClass(), "mCanvas");
	}

	/** The texts drawn in the band [top, top + height), in drawing order. */
	List<String> texts(int top, int height) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent e = drawn.getDrawnTextEvent(i);
			// Half-open band on the text baseline y, so a text on a row's lower border belongs to
			// the next row.
			if (e.y >= top && e.y < top + height) {
				out.add(e.text);
			}
		}
		return out;
	}

	List<String> row(Sequencer v, int r) {
		// A band one row high, centred on the row's centre.
		return texts(cy(v, r) - g(v, "mChanHeight") / 2, g(v, "mChanHeight"));
	}

	static void touch(View v, int action, int x, int y) {
		// Down time, event time and meta state are all zero; only the action and position matter
		// to the views.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, int x, int y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		// Delivers the service intents and looper work a tap causes, so the model is updated
		// before the caller asserts.
		Harness.run();
	}

	/** Runs until v is laid out, and draws it once (it takes its geometry then). */
	<T extends Sequencer> T shown(T v) {
		// Each round also advances the main looper by 20 ms so pending layout and frames run;
		// Harness.until fails after 10 s.
		Harness.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return v.isShown() && v.getWidth() > 0;
		});
		// Cell coordinates from cx and cy are only meaningful after this first draw.
		draw(v);
		return v;
	}

	SongSequencer song() {
		a = Harness.startSong();
		t = Track.instance();
		// The grid is reached through the fragment's mSequencer field rather than a view lookup.
		return shown(((SequencerFragment) a.getSupportFragmentManager().findFragmentByTag("song")).mSequencer);
	}

	PatternFragment pattern(SongSequencer v, int p) {
		// x = 2 lands in the name column, left of every cell; tapping pattern p's name there opens
		// its editor.
		tap(v, 2, cy(v, p));
		Harness.until(() -> a.getSupportFragmentManager().findFragmentByTag("pattern") != null);
		PatternFragment f = (PatternFragment) a.getSupportFragmentManager().findFragmentByTag("pattern");
		shown(f.mSequencer);
		return f;
	}

	/** Every whole cell on screen shows DEFAULT_COLOR exactly where on(row, step) holds. */
	interface On { boolean at(int row, int step); }

	static void assertCells(Sequencer v, Bitmap b, On on) {
		int r0 = v.getFirstVisibleChannel(), s0 = v.getFirstVisibleStep();
		// A row or step that is partly scrolled out is skipped, so only whole cells are checked,
		// up to 8 rows by 16 steps from the first visible. With chanHeight 50 and chanOffset 75,
		// 75 % 50 = 25 > 0, so checking starts at r0 + 1.
		for (int r = r0 + (g(v, "mChanOffset") % g(v, "mChanHeight") > 0 ? 1 : 0); r < r0 + 8; r++) {
			for (int s = s0 + (g(v, "mOffset") % g(v, "mStepWidth") > 0 ? 1 : 0); s < s0 + 16; s++) {
				// The message "row,step" names the failing cell; expected on/off is compared with
				// whether the centre pixel is exactly SET.
				assertEquals(r + "," + s, on.at(r, s), b.getPixel(cx(v, s), cy(v, r)) == SET);
			}
		}
	}

	@Test
	public void songGridShowsTogglesScrollsAndMovesTheCursor() {
		SongSequencer v = song();
		// The new pattern becomes row 1; order at step 40 makes the song 41 steps long, which the
		// page buttons below depend on.
		t.setPatternName(t.createPattern(), "Beat");
		t.setOrder(1, 2, true);
		t.setOrder(0, 40, true);
		// foot is two pixels above the bottom edge, inside the footer strip.
		int cw = g(v, "mChanWidth"), sw = g(v, "mStepWidth"), h = v.getHeight(), foot = h - 2;
		Bitmap b = draw(v);
		assertCells(v, b, t::getOrder);
		assertEquals("Beat", row(v, 1).get(0));
		// The name column is left transparent in the grid bitmap (alpha 0).
		assertEquals(0, Color.alpha(b.getPixel(cw / 2, cy(v, 1))));

		tap(v, cx(v, 5), cy(v, 1));
		assertTrue(t.getOrder(1, 5));
		assertEquals(SET, draw(v).getPixel(cx(v, 5), cy(v, 1)));

		// Dragging left by three step widths scrolls exactly three steps; the grid is checked
		// mid-drag, before UP.
		touch(v, MotionEvent.ACTION_DOWN, cx(v, 8), cy(v, 0));
		touch(v, MotionEvent.ACTION_MOVE, cx(v, 8) - 3 * sw, cy(v, 0));
		assertEquals(3, v.getFirstVisibleStep());
		assertCells(v, draw(v), t::getOrder);
		touch(v, MotionEvent.ACTION_UP, cx(v, 5), cy(v, 0));

		// The footer's page buttons share the name column's width in quarters; from step 3 one
		// page of 16 forward gives 19.
		tap(v, cw / 4 * 2 + 2, foot);                   // ">": next page
		assertEquals(19, v.getFirstVisibleStep());
		// The end page shows the last 16 of 41 steps: 41 - 16 = 25.
		tap(v, cw / 4 * 3 + 2, foot);                   // ">>": the end of the song
		assertEquals(25, v.getFirstVisibleStep());
		assertCells(v, draw(v), t::getOrder);
		tap(v, 2, foot);                                // "<<"
		assertEquals(0, v.getFirstVisibleStep());

		// A footer tap under a step moves the cursor there: its colour shows at step 5, and after
		// the next tap at step 7 and no longer at 5.
		tap(v, cx(v, 5), foot);
		b = draw(v);
		int cursor = b.getPixel(cx(v, 5), foot);
		assertNotEquals(cursor, b.getPixel(cx(v, 7), foot));
		tap(v, cx(v, 7), foot);
		b = draw(v);
		assertEquals(cursor, b.getPixel(cx(v, 7), foot));
		assertNotEquals(cursor, b.getPixel(cx(v, 5), foot));
	}

	@Test
	public void songMixerSetsVolumeSoloAndMute() {
		SongSequencer v = song();
		t.setPatternName(t.createPattern(), "Beat");
		((View) a.findViewById(R.id.mixer)).performClick();
		assertTrue(v.getMixerMode());
		int w = v.getWidth(), cw = g(v, "mChanWidth"), bw = g(v, "buttonWidth");
		// The slider runs from start to end; a tap maps linearly to 0..100. With w 800, cw 100,
		// pad 10: start 110, end 690, x 400 gives 100 * 290 / 580 = 50.
		float pad = (Float) get(v, Sequencer.class, "padding"), start = cw + pad, end = w - pad - cw;
		int x = (int) ((start + end) / 2);
		tap(v, x, cy(v, 0));
		assertEquals((int) (100 * (x - start) / (end - start)), v.getChannelVolume(0));
		// Buttons sit right of the slider in slots bw wide from w - cw; the second slot is S
		// (state 1), the third M (state 2).
		tap(v, w - cw + bw + bw / 2, cy(v, 1));         // S
		assertEquals(1, t.getPatternState(1));
		tap(v, w - cw + 2 * bw + bw / 2, cy(v, 0));     // M
		assertEquals(2, t.getPatternState(0));
		draw(v);                                        // the slider rows: name, value, solo, mute
		// Pattern 0 has no name, so its row shows the empty-name string resource, then the volume,
		// S and M.
		assertEquals(Arrays.asList(a.getString(R.string.empty), "" + v.getChannelVolume(0), "S", "M"), row(v, 0));
		// A second S tap on the same pattern returns its state to 0.
		tap(v, w - cw + bw + bw / 2, cy(v, 1));
		assertEquals(0, t.getPatternState(1));
	}

	static File wav(File dir) throws Exception {
		// A standard 44-byte PCM WAV header plus 882 bytes of zero data: mono, 16-bit, 44100 Hz,
		// i.e. 441 silent frames. The byte rate 88200 is 44100 * 2, and the RIFF size 36 + 882 is
		// the file length minus 8.
		ByteBuffer b = ByteBuffer.allocate(44 + 882).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 882).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(882);
		File f = new File(dir, "kick.wav");
		Files.write(f.toPath(), b.array());
		return f;
	}

	@Test
	public void patternEditorShowsNotesNamesAndSliders() throws Exception {
		SongSequencer song = song();
		int id = t.addSample(wav(a.getCacheDir()).getPath(), "kick", -1);
		// Channel 1 of pattern 0 gets the sample, so row 1 is named "kick" while channel 0 keeps
		// the empty name.
		t.setChannelSampleId(0, 1, id);
		t.setNote(0, 2, 3, true);
		PatternFragment f = pattern(song, 0);
		PatternSequencer v = f.mSequencer;
		int cw = g(v, "mChanWidth");
		Bitmap b = draw(v);
		assertCells(v, b, (c, s) -> t.getNote(0, c, s));
		assertEquals(SET, b.getPixel(cx(v, 3), cy(v, 2)));
		assertEquals("kick", row(v, 1).get(0));
		assertEquals(a.getString(R.string.empty), row(v, 0).get(0));
		assertEquals(0, Color.alpha(b.getPixel(cw / 2, cy(v, 1))));
		// Taps step 6 of channel 4; the model's argument order is pattern, channel, step.
		tap(v, cx(v, 6), cy(v, 4));
		assertTrue(t.getNote(0, 4, 6));
		assertEquals(SET, draw(v).getPixel(cx(v, 6), cy(v, 4)));

		t.setChannelVolume(0, 1, 30);
		f.getView().findViewById(R.id.mixer).performClick();
		draw(v);
		// In mixer mode a channel row shows name, volume, S and M.
		assertEquals(Arrays.asList("kick", "30", "S", "M"), row(v, 1));
		t.setChannelPan(0, 1, 0.25f);
		f.getView().findViewById(R.id.panning).performClick();
		draw(v);
		// In panning mode a row shows name, value and a "C" button, with no S or M; pan 0.25 reads
		// as -50.
		assertEquals(Arrays.asList("kick", "-50", "C"), row(v, 1));
	}

	@Test
	public void aMixerScrollOrFooterTapSetsNoValueAndTheDrawnThumbDrags() {
		PatternFragment f = pattern(song(), 0);
		PatternSequencer v = f.mSequencer;
		f.getView().findViewById(R.id.mixer).performClick();
		// d is five eighths of a row, a vertical drag shorter than a row; with ch 48 it is 24 + 6
		// = 30.
		int w = v.getWidth(), ch = g(v, "mChanHeight"), d = ch / 2 + ch / 8;
		// A footer tap at mid-width lies under the bars but must set no volume.
		tap(v, w / 2, v.getHeight() - 2);                 // the footer, over the bars
		touch(v, MotionEvent.ACTION_DOWN, w / 2, cy(v, 6)); // the list up by part of a row, off the thumbs
		touch(v, MotionEvent.ACTION_MOVE, w / 2, cy(v, 6) - d);
		touch(v, MotionEvent.ACTION_UP, w / 2, cy(v, 6) - d);
		// The drag only scrolled the list by d, and all 16 channels keep their volume of 100.
		assertEquals(d, g(v, "mChanOffset"));
		for (int c = 0; c < 16; c++) {
			assertEquals(100, v.getChannelVolume(c));
		}
		// The right end of the slider, where a volume of 100 is drawn; grabbing there must drag
		// the thumb.
		int end = (int) (w - (Float) get(v, Sequencer.class, "padding") - g(v, "mChanWidth"));
		touch(v, MotionEvent.ACTION_DOWN, end, cy(v, 3));   // the thumb at 100, as drawn
		touch(v, MotionEvent.ACTION_MOVE, w / 2, cy(v, 3));
		// The bar runs from cw + pad to w - pad - cw, whose midpoint is w / 2, so dragging there
		// gives 50.
		assertEquals(50, v.getChannelVolume(3));
		touch(v, MotionEvent.ACTION_UP, w / 2, cy(v, 3));
	}

	/** Opens the pitch editor of pattern 0's channel c as a person would: long press on its name, first item. */
	PitchSequencer pitch(SongSequencer song, int c) {
		PatternFragment f = pattern(song, 0);
		PatternSequencer pv = f.mSequencer;
		// Holding DOWN while a second of looper time passes lets the long-press callback fire
		// before UP.
		touch(pv, MotionEvent.ACTION_DOWN, 2, cy(pv, c));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(pv, MotionEvent.ACTION_UP, 2, cy(pv, c));
		// Item 0 of the channel's drawer menu opens the pitch editor.
		f.mDrawerList.performItemClick(null, 0, 0);       // "pitch editor"
		Harness.until(() -> a.getSupportFragmentManager().findFragmentByTag("pitch") != null);
		return shown(((PitchFragment) a.getSupportFragmentManager().findFragmentByTag("pitch")).mSequencer);
	}

	@Test
	public void pitchEditorSetsTheKeyTheRowNames() throws Exception {
		PitchSequencer v = pitch(song(), 1);
		int ch = g(v, "mChanHeight");
		// The name drawn for the third key row from the top, read before that key is set.
		String name = texts(2 * ch, ch).get(0);
		// Taps the centre of that third key row at step 3.
		tap(v, cx(v, 3), 2 * ch + ch / 2);
		Bitmap b = draw(v);
		// Of the first seven key rows, only row 2 shows step 3 set: a pitch column holds one key.
		for (int r = 0; r < 7; r++) {
			assertEquals(r == 2, b.getPixel(cx(v, 3), r * ch + ch / 2) == SET);
		}
		// opened anew, the editor starts at the channel's lowest key: the one set
		assertEquals(name, v.getNoteName(36 + prepare(v, 0, 1) / ch));
	}

	// ---- rules ----

	@Test
	public void cellsSitWhereTheHitTestsFindThemAtAnyOffset() {
		SongSequencer song = song();
		// 8 beats of 4 steps make 32 steps, matching the % 32 below.
		t.setPatternMeasure(0, 8, 4);
		for (int c = 0; c < 16; c++) {
			// Clears each channel so only the two notes set next remain.
			t.clear(0, c);
			// Two notes per channel at distinct steps, since 5c and 3c + 7 differ by 2c - 7, which
			// is odd and never 0 mod 32; c = 1 gives steps 5 and 10.
			t.setNote(0, c, (c * 5) % 32, true);
			t.setNote(0, c, (c * 3 + 7) % 32, true);
		}
		PatternSequencer v = pattern(song, 0).mSequencer;
		int cw = g(v, "mChanWidth"), ch = g(v, "mChanHeight"), sw = g(v, "mStepWidth");
		touch(v, MotionEvent.ACTION_DOWN, cx(v, 10), cy(v, 6));
		// Drags up-left by 1⅓ steps and 1½ rows so both scroll offsets fall inside a cell.
		touch(v, MotionEvent.ACTION_MOVE, cx(v, 10) - sw - sw / 3, cy(v, 6) - ch - ch / 2);
		touch(v, MotionEvent.ACTION_UP, cx(v, 10) - sw - sw / 3, cy(v, 6) - ch - ch / 2);
		assertEquals(sw + sw / 3, g(v, "mOffset"));
		assertEquals(ch + ch / 2, g(v, "mChanOffset"));
		Bitmap b = draw(v);
		assertCells(v, b, (c, s) -> t.getNote(0, c, s));
		// The last pixel column of step 4's cell (left edge cx - sw/2, plus sw - 1) must be border
		// colour; with sw 40 that is cx + 19.
		assertEquals(PaintManager.BORDER_COLOR, b.getPixel(cx(v, 4) - sw / 2 + sw - 1, cy(v, 3)));
		// The name column's last pixel stays transparent: cells scrolled left never paint over it.
		assertEquals(0, Color.alpha(b.getPixel(cw - 1, cy(v, 3))));
		// The hit test must find step 9 of channel 5 under both offsets.
		tap(v, cx(v, 9), cy(v, 5));
		assertTrue(t.getNote(0, 5, 9));
		assertEquals(SET, draw(v).getPixel(cx(v, 9), cy(v, 5)));
	}

	@Test
	public void aFooterTapTogglesNoStepOfTheChannelBelowThePage() {
		PatternSequencer v = pattern(song(), 0).mSequencer;  // 16 channels, 8 a page
		// Row 8 lies just below the 8-row page, where the footer is; a tap there must toggle
		// nothing.
		tap(v, cx(v, 5), v.getHeight() - 2);
		assertFalse(t.getNote(0, 8, 5));
	}

	@Test
	public void keysSitWhereTheirNamesAreAndTheEditorOpensAtTheNotes() throws Exception {
		SongSequencer song = song();
		// Channel 1 gets key 50 at step 0 and key 70 at step 4, so 50 is its lowest key.
		t.setPitch(0, 1, 0, 50);
		t.setPitch(0, 1, 4, 70);
		PitchSequencer v = pitch(song, 1);
		int cw = g(v, "mChanWidth"), ch = g(v, "mChanHeight"), fh = g(v, "mFooterHeight"), h = v.getHeight();
		// Only whole keys count: the height above the footer divided by one key's height.
		assertEquals((h - fh) / ch, v.getNotesPerPage());
		// The offset counts key rows up from key 36, so opening with 50 at the bottom gives 14
		// rows; with ch 40 that is 560.
		assertEquals((50 - 36) * ch, g(v, "mChanOffset"));  // the lowest key at the bottom
		// A downward drag by half a key raises the offset by ch / 2.
		touch(v, MotionEvent.ACTION_DOWN, cx(v, 8), ch);   // half a key up: the bottom key half hidden
		touch(v, MotionEvent.ACTION_MOVE, cx(v, 8), ch + ch / 2);
		touch(v, MotionEvent.ACTION_UP, cx(v, 8), ch + ch / 2);
		assertEquals((50 - 36) * ch + ch / 2, g(v, "mChanOffset"));
		Bitmap b = draw(v);
		int named = 0;
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent e = drawn.getDrawnTextEvent(i);
			// Names drawn in the name column above the footer; sharp names must sit on a dark
			// strip (red below 0x80), the others on a light one.
			if (e.x < cw && e.y > 0 && e.y < h - fh) {
				named++;
				assertEquals(e.text, e.text.contains("#"), Color.red(b.getPixel(cw / 2, (int) e.y)) < 0x80);
			}
		}
		// The half-shown key adds a name, so at least a page of names is drawn.
		assertTrue(named >= v.getNotesPerPage());
		// A quarter key above the footer lies in the bottom key strip.
		int y = h - fh - ch / 4;                          // the bottom key: 50
		assertEquals(SET, b.getPixel(cx(v, 0), y));
		tap(v, cx(v, 2), y);
		assertEquals(SET, draw(v).getPixel(cx(v, 2), y));
		t.clear(0, 1);
		// With no notes the editor opens with key 60 at the bottom: 24 rows above 36.
		assertEquals((60 - 36) * ch, prepare(v, 0, 1));  // no notes: key 60
		t.setPitch(0, 1, 0, 95);
		// With only key 95 the page shows keys 96 - n to 95, putting 95 in the top row; with n =
		// 10 the offset is 50 rows.
		assertEquals((60 - v.getNotesPerPage()) * ch, prepare(v, 0, 1));
	}

	@Test
	public void theTopKeyStripSetsItsKeyAndTheFooterNone() throws Exception {
		PitchSequencer v = pitch(song(), 1);
		int ch = g(v, "mChanHeight");
		// Drags down by half a key, so the top key strip is only half shown.
		touch(v, MotionEvent.ACTION_DOWN, cx(v, 8), ch);    // half a key up: the top key half shown
		touch(v, MotionEvent.ACTION_MOVE, cx(v, 8), ch + ch / 2);
		touch(v, MotionEvent.ACTION_UP, cx(v, 8), ch + ch / 2);
		// A tap a quarter key from the top hits that half-shown key and sets it.
		tap(v, cx(v, 5), ch / 4);
		assertEquals(SET, draw(v).getPixel(cx(v, 5), ch / 4));
		// A footer tap at step 3 sets no note on the channel.
		tap(v, cx(v, 3), v.getHeight() - 2);
		assertFalse(t.getNote(0, 1, 3));
	}

	@Test
	public void aDarkerMarkEveryHilightStepsAndNoCellsPastTheEnd() {
		SongSequencer song = song();
		t.createPattern();
		// Song and pattern grids alike start with a beat of 4 steps.
		assertEquals(4, song.getStepHilight());
		assertTrue(beatMarks(song, draw(song), 4));
		// 3 beats of 3 steps give a hilight of 3 and 9 steps.
		t.setPatternMeasure(1, 3, 3);
		PatternSequencer v = pattern(song, 1).mSequencer;
		assertEquals(3, v.getStepHilight());
		assertEquals(9, v.getStepCount());
		Bitmap b = draw(v);
		assertTrue(beatMarks(v, b, 3));
		// Step 10 is past the last step (8) and is drawn neither as a set cell nor as the plain
		// background.
		int past = b.getPixel(cx(v, 10), cy(v, 1));
		assertTrue(past != SET && past != PaintManager.BKGROUND_COLOR);
		t.removePattern(1);                              // the pattern gone: neutral answers
		// After its pattern is removed the view reports 0 channels and a hilight of 4, and the
		// final draw must not throw.
		assertEquals(0, v.getChannelCount());
		assertEquals(4, v.getStepHilight());
		draw(v);
	}

	/** The left edge of a cell is darker than its centre exactly at each beat's first step. */
	static boolean beatMarks(Sequencer v, Bitmap b, int hilight) {
		// Checks steps 0 to 8 in row 1; with hilight 3 only steps 0, 3 and 6 may be darker at the
		// left edge.
		for (int s = 0; s < 9; s++) {
			int x = cx(v, s), y = cy(v, 1);
			if (darker(b.getPixel(x - g(v, "mStepWidth") / 2, y), b.getPixel(x, y)) != (s % hilight == 0)) {
				return false;
			}
		}
		return true;
	}

	static boolean darker(int p, int q) {
		// Brightness is compared as the plain sum of red, green and blue.
		return Color.red(p) + Color.green(p) + Color.blue(p) < Color.red(q) + Color.green(q) + Color.blue(q);
	}

	/**
	 * prepare is private, so it is called through reflection with the view's current geometry; it
	 * returns the opening key offset in pixels, comparable to mChanOffset.
	 */
	static int prepare(PitchSequencer v, int p, int c) throws Exception {
		Method m = PitchSequencer.class.getDeclaredMethod("prepare", int.class, int.class, int.class, int.class,
				int.class, int.class);
		m.setAccessible(true);
		return (Integer) m.invoke(v, p, c, g(v, "mChanWidth"), g(v, "mChanHeight"), g(v, "mStepWidth"),
				g(v, "mFooterHeight"));
	}
}
