/*
 * Starts the main activity under Robolectric, prints the welcome screen's view tree and then the
 * song screen's view tree, and checks the version label, the storage folders and the track's order
 * count.
 */
package com.norvavik.dalratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.dalratix.tiw.R;
import com.dalratix.tiw.TiwMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start: the README's start command runs this test and prints what the app shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsWelcomeThenSongScreen() {
		TiwMainActivity a = Harness.start();
		TextView app = (TextView) a.findViewById(R.id.app);
		System.out.println("-- welcome screen:\n" + Harness.describe(a.getWindow().getDecorView()));
		assertTrue(app.isShown());
		assertTrue(app.getText().toString().endsWith(" 1.0"));

		// Waits for the fragment tagged "song" to appear, so the checks below run only after the
		// song screen has been shown.
		Harness.until(() -> a.getSupportFragmentManager().findFragmentByTag("song") != null);
		System.out.println("-- song screen:\n" + Harness.describe(a.getWindow().getDecorView()));
		File root = new File(Environment.getExternalStorageDirectory(), "dalratix");
		for (String dir : new String[] {"songs", "samples", "exported", ".cache"}) {
			// The folder name is the assertion message, so a failure names the missing folder.
			assertTrue(dir, new File(root, dir).isDirectory());
		}
		// After start, the track must report exactly one order.
		assertEquals(1, Track.instance().getMaxOrder());
	}
}
