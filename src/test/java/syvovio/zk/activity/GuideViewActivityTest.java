/*
 * Tests what main starts. With no saved start flag it opens the four-page guide, whose dots follow
 * the pager and whose button opens the search. With the flag false it opens the search directly,
 * after copying the saved CHZK_base switches into the application.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syvovio.zk.R;
import syvovio.zk.Screens;

/** Start-up: the guide on the first run, the TV search with the saved settings on later runs. */
@RunWith(RobolectricTestRunner.class)
public class GuideViewActivityTest {

	@Test
	public void firstRunGuideHasFourPagesDotsFollowAndStartOpensSearch() throws Exception {
		Screens.wifi();
		// No CHZK_start flag was written, so this counts as the first run.
		Robolectric.buildActivity(main.class).setup();
		Activity guide = Screens.next(2000);
		assertTrue(guide instanceof GuideViewActivity);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());

		pager.setCurrentItem(3);
		// Running the looper lets the page-change listener update the dots.
		Screens.await(() -> false, 200);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.group);
		for (int page = 0; page < 4; page++) {
			// each dot sits between two spacers
			int expected = page == 3 ? R.drawable.control_point_focuse : R.drawable.control_point_default;
			// The dot for page p is child p * 3 + 1; page 3 is child 10, the only dot drawn with
			// the focused image.
			assertEquals(expected, shadowOf(dots.getChildAt(page * 3 + 1).getBackground()).getCreatedFromResId());
		}

		guide.findViewById(R.id.guide_button).performClick();
		assertTrue(Screens.next(2000) instanceof ConnectSearchActivity);
		// The guide finishes itself, so back from the search does not return to it.
		assertTrue(guide.isFinishing());
	}

	@Test
	public void laterRunLoadsSettingsAndGoesToSearch() throws Exception {
		Screens.wifi();
		Screens.app().getSharedPreferences("CHZK_start", Context.MODE_PRIVATE).edit().putBoolean("5.21.start", false).commit();
		// The saved isPrompt, isTone and isVibrator are expected on the application as isInfo,
		// bTone and bVibrator. isTone is false, so a value left at its default would show up.
		Screens.app().getSharedPreferences("CHZK_base", Context.MODE_PRIVATE).edit()
				.putBoolean("isPrompt", true).putBoolean("isTone", false).putBoolean("isVibrator", true).commit();
		Robolectric.buildActivity(main.class).setup();
		assertTrue(Screens.next(2000) instanceof ConnectSearchActivity);
		assertTrue(Screens.app().isInfo);
		assertFalse(Screens.app().bTone);
		assertTrue(Screens.app().bVibrator);
	}
}
