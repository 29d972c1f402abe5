/*
 * Walks the app's screens from the launcher. For each run it sets up main, then keeps taking the
 * next started activity and printing its class, its texts, the latest toast and any showing
 * dialog. A run ends when no activity starts within 8 seconds.
 */
package syvovio.zk;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.activity.main;

/**
 * Starts the app as a user does (README: "Start the app"): the launcher activity, then each
 * activity it starts, printing the screen reached and its texts. It starts the app twice: the
 * first run shows the guide, a later run searches for the TV. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Fails at once if the test LAN's interface is missing, and lets go of an earlier test's
		// screens and sockets.
		Screens.wifi();
		for (String run : new String[] { "first start", "next start" }) {
			System.out.println("== " + run);
			Robolectric.buildActivity(main.class).setup();
			Activity screen;
			while ((screen = Screens.next(8000)) != null) {
				// The condition never holds, so this only runs the main looper for 1.5 seconds,
				// letting the screen load its content before its texts are read.
				Screens.await(() -> false, 1500);
				System.out.println("-> " + screen.getClass().getName() + ": " + Screens.texts(screen));
				// The latest toast may belong to an earlier screen, in which case it is printed
				// again.
				if (ShadowToast.getTextOfLatestToast() != null) {
					System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
				}
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != null && dialog.isShowing()) {
					System.out.println("   dialog: " + Screens.texts(dialog.getWindow()));
				}
			}
		}
	}
}
