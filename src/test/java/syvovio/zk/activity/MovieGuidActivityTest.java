package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syvovio.zk.R;
import syvovio.zk.Screens;

/** The other version's movie guide from the home hub, against the video portal stand-in (stubs/web_guide.py). */
@RunWith(RobolectricTestRunner.class)
public class MovieGuidActivityTest {

	@After
	public void tearDown() {
		HomeActivityTest.leave();
	}

	static MovieGuidActivity guide() throws Exception {
		HomeActivityTest.home().findViewById(R.id.ibt_movieguid).performClick();
		return (MovieGuidActivity) Screens.next(3000);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void todaysPickPlaysOnTheTvOrThePhone() throws Exception {
		MovieGuidActivity guide = guide();
		Activity pick = guide.getLocalActivityManager().getActivity("suggest");
		assertTrue(Screens.await(() -> text(pick, R.id.mguid_tv_mname_next).length() > 0, 5000));
		System.out.println(Screens.texts(guide));
		View poster = pick.findViewById(R.id.vv_player);
		long now = SystemClock.uptimeMillis();
		poster.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		PopupWindow where = shadowOf(Screens.app()).getLatestPopupWindow();
		where.getContentView().findViewById(R.id.mguid_suggest_play_tv).performClick();
		System.out.println(Screens.awaitLog("tv.log", "FETCH", 5000));
		where.getContentView().findViewById(R.id.mguid_suggest_play_phone).performClick();
		Intent phone = shadowOf(Screens.app()).getNextStartedActivity();
		System.out.println(phone);
	}
}
