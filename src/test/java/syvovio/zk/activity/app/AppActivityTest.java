/*
 * Robolectric tests for the TV's app list opened from the control screen, using EpgActivityTest's
 * helpers. They cover the rows and their run and uninstall buttons, a TV set up without app
 * support, and a TV that never answers, which leads to the dialog that closes the screen.
 */
package syvovio.zk.activity.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static syvovio.zk.activity.epg.EpgActivityTest.open;
import static syvovio.zk.activity.epg.EpgActivityTest.row;
import static syvovio.zk.activity.epg.EpgActivityTest.sent;
import static syvovio.zk.activity.epg.EpgActivityTest.shown;
import static syvovio.zk.activity.epg.EpgActivityTest.text;

import java.net.ServerSocket;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.activity.epg.EpgActivityTest;

/** The TV's apps from the TV stand-in (stubs/tv_epg.py, stubs/data/epg/apps.json), TV .2 connected. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@After
	public void close() {
		// Screens are destroyed after each test, so none carries over into the next.
		Screens.destroyAll();
	}

	@Test
	public void appsRunAndUninstall() throws Exception {
		Activity apps = open(Screens.control(), "应用");
		assertTrue(apps instanceof AppActivity);
		final ListView list = (ListView) apps.findViewById(R.id.listview);
		// The three rows come from both of the TV's app groups together.
		assertTrue(Screens.await(() -> list.getAdapter() != null && list.getCount() == 3, 5000)); // both groups' apps
		assertEquals("浏览器", text(row(list, 0), R.id.name));
		assertEquals("大小：3.2M", text(row(list, 0), R.id.size));
		assertEquals("版本：2.1", text(row(list, 0), R.id.version));
		// A system app's row hides its uninstall button.
		assertFalse(shown(row(list, 0), R.id.unintall)); // a system app
		assertTrue(shown(row(list, 1), R.id.unintall));

		// Each click must reach the TV as the given APP line, with the app's name and package.
		sent(row(list, 0).findViewById(R.id.run), "APP APPRUN 浏览器 com.tv.browser");
		sent(row(list, 1).findViewById(R.id.unintall), "APP APPUNINST 天气预报 com.tv.weather");
		// After the uninstall the row goes away and the next app moves up into row 1.
		assertEquals(2, list.getCount());
		assertEquals("欢乐斗地主", text(row(list, 1), R.id.name));
	}

	@Test
	public void aTvWithoutAppsCannotUseThem() throws Exception {
		// setTv returns the old flag string, which the finally block puts back so later tests see
		// TV .2 as before.
		String flag = Screens.setTv("10.251.77.2", 3, "11011");
		try {
			open(Screens.control(), "应用");
			assertEquals("该电视暂不支持此功能", ShadowToast.getTextOfLatestToast());
		} finally {
			Screens.setTv("10.251.77.2", 3, flag);
		}
	}

	@Test
	public void aSilentTvShowsTheDialogThatClosesTheScreen() throws Exception {
		Activity control = Screens.control();
		// The silent server is closed by try-with-resources when the block ends.
		try (ServerSocket silent = EpgActivityTest.silentTv()) {
			EpgActivityTest.silentDialog(open(control, "应用"), "未能获取电视应用列表，请确认电视已开启应用共享");
		}
	}
}
