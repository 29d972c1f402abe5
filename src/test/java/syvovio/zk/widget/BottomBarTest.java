/*
 * Tests the control screen's bottom bar. entries and click read and click the GridView by adapter
 * position, without layout, and click returns the activity start Robolectric recorded. Both
 * helpers are package-visible so DeviceSpinnerTest can check the bar after a TV switch. The second
 * test uses setTv and a control screen with no TV, then restores the old setTv value.
 */
package syvovio.zk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.activity.control.ControlActivity;
import syvovio.zk.activity.control.ControlActivityTest;

/** The bottom bar: the entries the TV allows, each opening its screen; EPG and apps need a TV. */
@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {

	/** The bar's entry texts, in order. */
	static String entries(Activity screen) {
		// Each adapter item is a Map whose "ItemText" value is the entry's label.
		ListAdapter a = ((GridView) screen.findViewById(R.id.mGridView)).getAdapter();
		StringBuilder out = new StringBuilder();
		// Labels are joined by single spaces, and click splits on spaces, so a label containing a
		// space could not be clicked.
		for (int i = 0; i < a.getCount(); i++) out.append(i > 0 ? " " : "").append(((Map<?, ?>) a.getItem(i)).get("ItemText"));
		return out.toString();
	}

	/** Clicks the entry with the text; returns the screen it started (its intent), or null. */
	static Intent click(Activity screen, String text) {
		String[] all = entries(screen).split(" ");
		for (int i = 0; i < all.length; i++) {
			// Clicks every entry with a matching label, passing a null view with position and id
			// both i.
			if (all[i].equals(text)) ((GridView) screen.findViewById(R.id.mGridView)).performItemClick(null, i, i);
		}
		// Removes and returns the next recorded start, or null if the click started nothing.
		return shadowOf(Screens.app()).getNextStartedActivity();
	}

	@Test
	public void eachEntryStartsItsScreenAndTheControlEntryClosesTheOthers() throws Exception {
		Activity control = Screens.control();
		BottomBar bar = (BottomBar) control.findViewById(R.id.bottombar);
		// Lets 100 ms pass before the entries are read.
		Screens.await(() -> false, 100);
		assertEquals("影视 在线影视 遥控 游戏 分享 节目 应用 设置", entries(control));
		String[] texts = { "影视", "在线影视", "游戏", "分享", "节目", "应用", "设置" };
		String[] screens = { "movie.MovieActivity", "huanmovie.TypeActivity", "game.GameActivity",
				"share.ShareActivity", "epg.EpgActivity", "app.AppActivity", "SetActivity" };
		for (int i = 0; i < texts.length; i++) {
			// The message is the label, so a failure names the entry.
			assertEquals(texts[i], "syvovio.zk.activity." + screens[i], click(control, texts[i]).getComponent().getClassName());
		}
		assertNull(click(control, "遥控"));

		// onCreate and onResume both built the entries, in the one bar
		assertEquals(1, bar.getChildCount());

		Activity set = Screens.start(click(control, "设置"));
		// The settings screen registers itself in the app's mActivityList; the remote entry
		// finishes it and empties the list.
		assertTrue(Screens.app().mActivityList.contains(set));
		assertNull(click(set, "遥控"));
		assertTrue(set.isFinishing());
		assertTrue(Screens.app().mActivityList.isEmpty());
	}

	@Test
	public void epgAndAppsWithoutATvGiveTheToast() throws Exception {
		// setTv returns the previous value, which finally restores for later tests.
		String old = Screens.setTv("10.251.77.2", 1, "0");
		try {
			Activity control = ControlActivityTest.controlWithoutTv();
			assertTrue(control instanceof ControlActivity);
			assertNull(click(control, "节目"));
			assertEquals("请先连接电视", ShadowToast.getTextOfLatestToast());
			// Reset so the next check cannot pass on the earlier toast.
			ShadowToast.reset();
			assertNull(click(control, "应用"));
			assertEquals("请先连接电视", ShadowToast.getTextOfLatestToast());
		} finally {
			Screens.setTv("10.251.77.2", 1, old);
		}
	}
}
