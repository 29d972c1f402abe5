/*
 * Tests the TV search through Screens.control when one TV answers, when none does and when there
 * is no network. It checks the connection state on the application and the TV title on the control
 * screen, and that back during the search starts nothing.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.activity.control.ControlActivity;

/** The TV search: one TV connects straight away, none or no network leave a placeholder. */
@RunWith(RobolectricTestRunner.class)
public class ConnectSearchActivityTest {

	private static String deviceShown(Activity control) {
		return ((TextView) control.findViewById(R.id.device_button)).getText().toString();
	}

	@Test
	public void oneTvIsConnectedAndNamesTheControlScreen() throws Exception {
		// The log grows across the whole run, so only text after this length shows a connect made
		// by this test.
		int before = Screens.log("tv.log").length();
		Activity control = Screens.control();
		assertTrue(control instanceof ControlActivity);
		assertTrue(Screens.app().isConnected);
		assertEquals("10.251.77.2", Screens.app().currentIp);
		// The title shows the name from the TV's line in tv.conf.
		assertEquals("客厅电视", deviceShown(control));
		assertTrue(Screens.awaitLog("tv.log", "10.251.77.2 CONNECT 10.251.77.1", 3000).substring(before)
				.contains("10.251.77.2 CONNECT 10.251.77.1"));
	}

	@Test
	public void noTvGivesToastAndNotFoundTitle() throws Exception {
		// Setting field 1 to 0 stops the only answering TV from answering, so the search finds
		// none. The old value is put back in finally for later tests.
		String old = Screens.setTv("10.251.77.2", 1, "0");
		try {
			Activity control = Screens.control();
			assertEquals("未搜索到电视", ShadowToast.getTextOfLatestToast());
			assertEquals("未找到电视", deviceShown(control));
			assertTrue(!Screens.app().isConnected);
		} finally {
			Screens.setTv("10.251.77.2", 1, old);
		}
	}

	@Test
	public void noNetworkGivesNoNetworkTitle() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) Screens.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Even with no active network the control screen opens, showing the no-network title.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity control = Screens.control();
		assertEquals("无网络", deviceShown(control));
	}

	@Test
	public void backDuringSearchStaysOnSearch() throws Exception {
		Screens.wifi();
		Screens.app().getSharedPreferences("CHZK_start", Context.MODE_PRIVATE).edit().putBoolean("5.21.start", false).commit();
		Robolectric.buildActivity(main.class).setup();
		Activity search = Screens.next(2000);
		// A null event is enough here. The search is expected to swallow back and start no screen
		// within 3 seconds.
		search.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(null, Screens.next(3000));
	}
}
