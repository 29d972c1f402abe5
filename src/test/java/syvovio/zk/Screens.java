/*
 * Shared helpers that drive the app under Robolectric against the test LAN. wifi prepares the
 * phone side and, through leaveEarlierTest, ends the previous test's screens and sockets. start
 * and next bring activities up and record their controllers in sStarted for destroyAll. await runs
 * the main looper between checks; next, awaitLog and the tests all wait through it. setTv, log and
 * awaitLog read or change the files under target/lan used by the LAN's servers.
 */
package syvovio.zk;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import syvovio.zk.activity.main;

/** Test helpers: the phone's Wi-Fi, following started screens, and reading what they show. */
public class Screens {

	/** The phone's Wi-Fi as the app reads it: the phone side of the test LAN (stubs/lan). */
	public static void wifi() throws Exception {
		// The host side of the test LAN must exist, or no connection to the TVs could be made, so
		// the test stops with a message.
		if (NetworkInterface.getByName("zk-host") == null) {
			throw new IllegalStateException("run the tests under stubs/lan (README): the test LAN is missing");
		}
		// Runs before the new WifiInfo is set, so the earlier application's screens and sockets
		// are gone before this test opens its own.
		leaveEarlierTest();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The app reads these as the phone's own address, network name and MAC.
		shadowOf(info).setInetAddress(InetAddress.getByName("10.251.77.1"));
		shadowOf(info).setSSID("ZK-LAN");
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
	}

	public static SyvovioApplication app() {
		return (SyvovioApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the app as on a later run (the guide seen before): main, the TV search, and the control
	 * screen, connected to the TV stand-in(s) that answer (target/lan/tv.conf). Returns the control screen.
	 */
	public static Activity control() throws Exception {
		wifi();
		// With the start flag false, main skips the guide and goes straight to the TV search, as
		// on a later run.
		app().getSharedPreferences("CHZK_start", Context.MODE_PRIVATE).edit().putBoolean("5.21.start", false).commit();
		start(new Intent(app(), main.class));
		// The first started screen is the search. It gets a shorter wait than the control screen,
		// which starts only once the search ends.
		next(5000);
		Activity control = next(10000);
		// The wait's result is not checked, so the control screen is returned even when no TV
		// connected; the no-TV and no-network tests rely on that.
		await(() -> app().isConnected, 5000);
		return control;
	}

	/**
	 * Sets one field of a TV's line in the TV stand-in's live settings (target/lan/tv.conf:
	 * ip|answer|type|flag|mac|model|W*H|volume|name) and returns the old value, for the test to put back.
	 */
	public static String setTv(String ip, int field, String value) throws IOException {
		Path conf = Paths.get("target/lan/tv.conf");
		List<String> lines = Files.readAllLines(conf, StandardCharsets.UTF_8);
		String old = null;
		for (int i = 0; i < lines.size(); i++) {
			// The trailing | keeps one address from matching a longer one that begins with it.
			if (lines.get(i).startsWith(ip + "|")) {
				// Limit 9 keeps a | inside the last field, the name, from splitting it further.
				String[] f = lines.get(i).split("\\|", 9);
				// Every matching line is changed, and old holds the last one's value. When no line
				// matches, old stays null and the file is still written back unchanged.
				old = f[field];
				f[field] = value;
				lines.set(i, String.join("|", f));
			}
		}
		Files.write(conf, lines, StandardCharsets.UTF_8);
		return old;
	}

	/** What the stand-ins logged (target/lan/tv.log, pc.log, http.log, ...). */
	public static String log(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get("target/lan", name)), StandardCharsets.UTF_8);
	}

	/** Waits (running the main looper) until the stand-in's log holds the text; returns the log. */
	public static String awaitLog(String name, String text, long millis) throws Exception {
		// A log that cannot be read yet counts as not holding the text, so the wait goes on.
		await(() -> {
			try {
				return log(name).contains(text);
			} catch (IOException e) {
				return false;
			}
		}, millis);
		return log(name);
	}

	private static SyvovioApplication sLastApp;

	/**
	 * Each test gets a new application in the same JVM: the screens and the TV sockets of the one
	 * before are let go here, as the app's exit would, so that their ports are free again.
	 */
	private static void leaveEarlierTest() {
		destroyAll();
		// sLastApp is static and outlives the test that set it. A different application object
		// means a new test began, and only then are the old one's threads told to exit and its
		// connections dropped.
		if (sLastApp != null && sLastApp != app()) {
			sLastApp.exitThread = true;
			sLastApp.preConnect(null);
			if (sLastApp.mUDPClient != null) sLastApp.mUDPClient.close();
		}
		sLastApp = app();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		// Uses wall-clock time. The looper is idled before every check, and the check runs once
		// even when millis is 0.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			// Sleeps between checks so the app's worker threads can progress; the total wait is at
			// least millis, plus at most one more round.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Waits for the next activity the app starts and brings it up; null when none starts in time. */
	public static Activity next(long millis) throws InterruptedException {
		final Intent[] started = new Intent[1];
		// A one-element array holds the intent because the lambda cannot assign a local.
		// getNextStartedActivity removes the intent from the queue, so each started screen is
		// returned only once.
		await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		if (started[0] == null) return null;
		return start(started[0]);
	}

	private static final List<ActivityController<? extends Activity>> sStarted = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			// Recorded before setup, so destroyAll can end it even if setup throws partway.
			sStarted.add(controller);
			// setup runs create, start, post-create and resume and makes the window visible, so
			// the returned activity is ready to be clicked.
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Destroys the screens started so far (newest first), so they let go of their sockets and ports. */
	public static void destroyAll() {
		for (int i = sStarted.size() - 1; i >= 0; i--) {
			try {
				// Newest first, so a screen ends before the screen that started it.
				sStarted.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished or destroyed
			}
		}
		sStarted.clear();
	}

	/** Dispatches one touch event to the view with the given pointers' (x, y). */
	public static void touch(View view, int action, float... xy) {
		view.dispatchTouchEvent(event(action, xy));
	}

	/** One touch event with the given pointers' (x, y). */
	public static MotionEvent event(int action, float... xy) {
		// xy holds pairs: {10, 20, 30, 40} gives two pointers, id 0 at (10, 20) and id 1 at (30,
		// 40). An odd last value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now. Meta state, buttons, device, edge flags, source
		// and flags are 0 and both precisions are 1. For a second pointer the caller must put its
		// index into action.
		return MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Every text the screen shows, in view order, separated by " | ". */
	public static String texts(Activity activity) {
		return texts(activity.getWindow());
	}

	public static String texts(Window window) {
		StringBuilder out = new StringBuilder();
		collect(window.getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is invisible or gone is skipped together with all its children, so only what
		// the user sees is listed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Depth first in child order. Empty texts add nothing, and the separator goes only
			// between texts, as in A | B.
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
