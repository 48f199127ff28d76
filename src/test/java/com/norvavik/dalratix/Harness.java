package com.norvavik.dalratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalratix.tiw.TiwMainActivity;
import com.norvavik.dalratix.api.Options;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: external storage mounted, MainService created when the app
 * starts it and bound to the activity, the intents the app starts handed to MainService.onStartCommand, the main
 * looper run, results sent through a ResultReceiver posted to its Handler (robolectric.properties names the shadow).
 */
public final class Harness {

	public static ServiceController<MainService> service;
	public static ActivityController<TiwMainActivity> activity;
	static int startId;

	/** Launches TiwMainActivity as the launcher does. */
	public static TiwMainActivity start() {
		// The Options fields are static and outlive a test in the same JVM, so each launch sets
		// them back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a new process: the options' first values
		Options.loadLastTrack = Options.screenWakeLock = Options.showTutorial = true;
		Options.stopPlaying = Options.playOnce = false;
		Options.lastTrack = "";
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(MainService.class);
		// Starting from 0 again makes the first intent of this launch create the service.
		startId = 0;
		// A bindService to MainService gets this service's binder, so the activity and Harness
		// share one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
				service.get().onBind(null));
		activity = Robolectric.buildActivity(TiwMainActivity.class).setup();
		return activity.get();
	}

	/** Launches the app and runs it until the song screen shows. */
	public static TiwMainActivity startSong() {
		TiwMainActivity a = start();
		until(() -> a.getSupportFragmentManager().findFragmentByTag("song") != null);
		return a;
	}

	/** Hands the started intents to the service and runs the main looper, until done holds (10 s at most). */
	public static void until(BooleanSupplier done) {
		// The limit is wall-clock time. The 10 ms sleep gives other threads time between rounds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			run();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** One round of the host's work. */
	public static void run() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Intents for other services are dropped.
			if (intent.getComponent().getClassName().equals(MainService.class.getName())) {
				// onCreate runs once, before the first onStartCommand. Start ids then count from
				// 1.
				if (startId++ == 0) {
					service.create();
				}
				service.get().onStartCommand(intent, 0, startId);
			}
		}
		// Runs every main-looper task due now, including the ones the service posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a view shows, one a line. */
	public static String describe(View view) {
		StringBuilder out = new StringBuilder();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(describe(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** Android's ResultReceiver.send posts to the receiver's Handler; Robolectric's calls it on the sender's thread. */
	@Implements(ResultReceiver.class)
	public static class PostingResultReceiver {
		@RealObject ResultReceiver real;

		@Implementation
		protected void send(int code, Bundle data) {
			// Posting onReceiveResult to the receiver's own Handler delivers the result after send
			// returns, as on Android.
			Handler h = ReflectionHelpers.getField(real, "mHandler");
			h.post(() -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
					ClassParameter.from(int.class, code), ClassParameter.from(Bundle.class, data)));
		}
	}
}
