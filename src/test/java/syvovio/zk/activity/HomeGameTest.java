/*
 * Opens the game pad from the hub and checks four things: it switches the TV into game mode, it
 * starts SensorService, it sends a press and a release command for each pad key, and it leaves
 * game mode only after the back-key dialog is confirmed. The second test checks that a TV without
 * game support gets a toast and no game command. Commands are matched in the TV's TCP log through
 * HomeActivityTest.sends, and tearDown leaves the hub after each test.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.service.SensorService;

/** The other version's game pad from the home hub, against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeGameTest {

	@After
	public void tearDown() {
		HomeActivityTest.leave();
	}

	private static GameActivity open() throws Exception {
		HomeActivityTest.home().findViewById(R.id.ibt_game).performClick();
		return (GameActivity) Screens.next(3000);
	}

	/**
	 * Sends down then up on the same key: ACTION=0 on press and ACTION=1 on release, both with the
	 * key's VALUE, so the up arrow gives ACTION=0,VALUE=18 followed by ACTION=1,VALUE=18.
	 */
	private static void press(View key, String value) throws Exception {
		long now = SystemClock.uptimeMillis();
		HomeActivityTest.sends(() -> key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)),
				"TCP", "GAMEREMOTE:ACTION=0,VALUE=" + value);
		HomeActivityTest.sends(() -> key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0)),
				"TCP", "GAMEREMOTE:ACTION=1,VALUE=" + value);
	}

	@Test
	public void thePadSendsPressAndReleaseAndBackLeavesGameMode() throws Exception {
		// Opening the pad must itself send GAME_CONTROL_ON; sends returns the GameActivity that
		// open produced.
		GameActivity game = HomeActivityTest.sends(HomeGameTest::open, "TCP", "GAME_CONTROL_ON");
		Intent service;
		// Started services come off a queue. The loop drains it until SensorService turns up, or
		// until null when the queue empties without it, and null fails the assertion below.
		do {
			service = shadowOf(Screens.app()).getNextStartedService();
		} while (service != null && !service.getComponent().getClassName().equals(SensorService.class.getName()));
		assertNotNull("the sensor stream starts", service);
		assertEquals("客厅电视", ((android.widget.TextView) game.findViewById(R.id.navigate_spinner)).getText().toString());

		press(game.findViewById(R.id.game_ibt_up), "18");
		press(game.findViewById(R.id.game_ibt_down), "19");
		press(game.findViewById(R.id.game_ibt_left), "20");
		press(game.findViewById(R.id.game_ibt_right), "21");
		press(game.findViewById(R.id.ibt_gamea), "22");
		press(game.findViewById(R.id.ibt_gameb), "24");
		press(game.findViewById(R.id.game_ibt_menu), "17");

		// Back first asks for confirmation; only the positive button ends the pad, which sends
		// GAME_CONTROL_OFF while the activity finishes.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定退出游戏模式?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HomeActivityTest.sends(() -> Screens.await(game::isFinishing, 2000), "TCP", "GAME_CONTROL_OFF");
		assertTrue(game.isFinishing());
	}

	@Test
	public void aTvWithoutGameModeGetsNoGameModeCommand() throws Exception {
		HomeActivity home = HomeActivityTest.home();
		// With myAppIconFlag set to 0 on the application, the hub refuses to open the pad.
		Screens.app().myAppIconFlag = 0;
		// Only log text written after this point is searched, so GAME_CONTROL_ON entries from
		// earlier tests do not count.
		int before = Screens.log("tv.log").length();
		home.findViewById(R.id.ibt_game).performClick();
		Screens.next(3000);
		assertEquals("请连接支持游戏模式的电视", ShadowToast.getTextOfLatestToast());
		// A fixed 500 ms wait, since the condition never holds, giving a late command time to
		// reach the log.
		Screens.await(() -> false, 500);
		assertFalse(Screens.log("tv.log").substring(before).contains("GAME_CONTROL_ON"));
	}
}
