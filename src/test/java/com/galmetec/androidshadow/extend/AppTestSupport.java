/*
 * Static helpers shared by the tests in both packages. resetApp clears MainActivity's static
 * state, setAdb and prefs reach settings and the app's preferences, idle and waitUntil run the
 * main looper, broadcasts filters sent intents by action, and tap sends a touch. waitUntil is how
 * tests wait for work that arrives from other threads, and waitForStarted builds on it.
 */
package com.galmetec.androidshadow.extend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.example.androidshadow.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app's statics reset, waiting on the paused main looper, a tap. */
public class AppTestSupport {

	/**
	 * Two PCs numbered 1 and 2 in their tags, plus SwitchOn set to 1.
	 */
	public static final String TWO_PCS = "<PC1Name>Office-PC</PC1Name><PC1ID>UUID-1</PC1ID>"
			+ "<PC2Name>Home-PC</PC2Name><PC2ID>UUID-2</PC2ID><SwitchOn>1</SwitchOn>";

	public static void resetApp() {
		MainActivity.mainHandle = null;
		MainActivity.bUsbConnect = false;
		MainActivity.hasPassThroughGuiding = false;
		MainActivity.currentSelectedPC = "";
		MainActivity.currentSelectedPCUUID = "";
		MainActivity.lastCurrentSelectedPCUUID = "";
		MainActivity.allRegisteredPairingPC = null;
	}

	public static void setAdb(int value) {
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Global.ADB_ENABLED, value);
	}

	public static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, under the file name MainActivity reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREFS_FILE, 0);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most timeoutMs of real time. */
	public static boolean waitUntil(long timeoutMs, Callable<Boolean> condition) throws Exception {
		// The condition is checked after each idle, roughly every 20 ms. A last check comes after
		// the deadline, so a timeout of 0 still idles once and checks once.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.call())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	public static Intent waitForStarted(final Activity activity, long timeoutMs) throws Exception {
		final Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent, since getNextStartedActivity
		// removes it; the result is null on timeout.
		waitUntil(timeoutMs, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	public static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		// Keeps only exact action matches, in the order they were sent.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Both events share one downTime and hit the view's centre in its own coordinates; the up
		// comes 50 ms later.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
