/*
 * Robolectric tests for the control screen: its swipeable remote pages, its keyboard tab, and its
 * exit, checked against what the TV script logs. Each key press is checked by taking a mark at the
 * end of tv.log and waiting for the exact line that follows it. page() finds the hosted page
 * holding a view, and fling() swipes between pages. The static helpers are public because other
 * tests drive the control screen with them. Tests that change TV settings or preferences restore
 * them in finally blocks or set them before the screen starts.
 */
package syvovio.zk.activity.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.activity.main;
import syvovio.zk.service.MainService;

/** The control screen's remote and keyboard pages and its exit, against the TV stand-in (stubs/tv.py). */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

	/** The control screen's page (a hosted activity's window) that holds the view id. */
	public static View page(Activity control, int id) {
		// The pages are the view pager's children. The first one holding the id is returned, or
		// null if none does.
		ViewGroup pager = (ViewGroup) control.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(id) != null) return pager.getChildAt(i);
		}
		return null;
	}

	/** Where the TV stand-in's log ends now. */
	public static int mark() throws Exception {
		return Screens.log("tv.log").length();
	}

	/** Waits until the TV stand-in logged the text after the mark. */
	public static boolean tvGot(int mark, String text) throws Exception {
		// Waits up to 3 s for the text to appear after the mark.
		return Screens.await(() -> since(mark).contains(text), 3000);
	}

	public static String since(int mark) {
		try {
			return Screens.log("tv.log").substring(mark);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** Clicks the view of the page and checks that the TV got the message on its control connection. */
	static void key(View page, int id, String message) throws Exception {
		int mark = mark();
		page.findViewById(id).performClick();
		// Matching the full line with its newline stops a short code such as "1" from matching a
		// logged "10" or "11".
		assertTrue(message, tvGot(mark, "10.251.77.2 TCP " + message + "\n"));
	}

	/** The control screen of a later run whose TV search found no TV (the test quiets the TVs in tv.conf). */
	public static Activity controlWithoutTv() throws Exception {
		Screens.wifi();
		// The preference is written before main starts. main then passes through one screen,
		// returned after up to 5 s, and the control screen is taken as the second, with 10 s
		// allowed for the TV search.
		Screens.app().getSharedPreferences("CHZK_start", Context.MODE_PRIVATE).edit().putBoolean("5.21.start", false).commit();
		Screens.start(new Intent(Screens.app(), main.class));
		Screens.next(5000);
		return Screens.next(10000);
	}

	/** Shows tab i of the control screen, as a tap on it does. */
	public static void tab(Activity control, int i) throws Exception {
		((android.widget.TabHost) control.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(i).performClick();
		Screens.await(() -> true, 0);
	}

	/** Clicks the key as key() does, and checks that the page played its tone on the generator it had. */
	static void sameTone(View page, int id, String message) throws Exception {
		// The generator is read before and after a press; the same non-null object shows the key
		// reused it instead of making a new one.
		Object tone = ReflectionHelpers.getField(page.findViewById(id).getContext(), "mToneGenerator");
		key(page, id, message);
		assertTrue(tone != null && tone == ReflectionHelpers.getField(page.findViewById(id).getContext(), "mToneGenerator"));
	}

	static void fling(Activity control, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// DOWN, a MOVE halfway and UP 40 ms later, all at x = 200. A fromY below toY swipes down.
		control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
		control.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, (fromY + toY) / 2, 0));
		control.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, toY, 0));
	}

	@Test
	public void remotePagesSendTheirKeyCodesWithATone() throws Exception {
		Activity control = Screens.control();
		View pv = page(control, R.id.control_p_add);
		int[] ids = { R.id.control_power, R.id.control_sound, R.id.control_p_add, R.id.control_p_reduce,
				R.id.control_v_add, R.id.control_v_reduce };
		String[] codes = { "10", "11", "29", "30", "25", "26" };
		for (int i = 0; i < ids.length; i++) key(pv, ids[i], codes[i]);
		// Each of the six keys played one tone.
		assertEquals(6, ShadowToneGenerator.getPlayedTones().size());
		sameTone(pv, R.id.control_sound, "11");

		// A downward swipe moves to the number page, which page() then finds.
		fling(control, 300, 600);
		View number = page(control, R.id.control_0);
		int[] digits = { R.id.control_0, R.id.control_1, R.id.control_2, R.id.control_3, R.id.control_4,
				R.id.control_5, R.id.control_6, R.id.control_7, R.id.control_8, R.id.control_9 };
		for (int i = 0; i < 10; i++) key(number, digits[i], "" + i);
		key(number, R.id.control_back, "24");
		key(number, R.id.control_quick, "17");
		key(number, R.id.control_power, "10");
		key(number, R.id.control_sound, "11");
		sameTone(number, R.id.control_sound, "11");

		fling(control, 300, 600);
		View smart = page(control, R.id.control_home);
		int[] keys = { R.id.control_up, R.id.control_down, R.id.control_left, R.id.control_right, R.id.control_ok,
				R.id.control_home, R.id.control_toolbox, R.id.control_back, R.id.control_menu, R.id.control_power,
				R.id.control_sound };
		String[] smartCodes = { "18", "19", "20", "21", "22", "65", "78", "24", "17", "10", "11" };
		for (int i = 0; i < keys.length; i++) key(smart, keys[i], smartCodes[i]);
		sameTone(smart, R.id.control_sound, "11");
		// An upward swipe from the last page returns to the number page.
		fling(control, 600, 300);
		assertTrue(page(control, R.id.control_0) != null);
	}

	@Test
	public void withoutATvAKeyToastsSendsNothingAndVibratesAsSet() throws Exception {
		String old = Screens.setTv("10.251.77.2", 1, "0");
		try {
			// Tone is turned off and vibration on before the control screen starts, so that screen
			// uses them.
			Screens.app().getSharedPreferences("CHZK_base", Context.MODE_PRIVATE).edit()
					.putBoolean("isTone", false).putBoolean("isVibrator", true).commit();
			Activity control = controlWithoutTv();
			int mark = mark();
			page(control, R.id.control_p_add).findViewById(R.id.control_power).performClick();
			assertEquals("请先连接电视", ShadowToast.getTextOfLatestToast());
			Vibrator vibrator = (Vibrator) Screens.app().getSystemService(Context.VIBRATOR_SERVICE);
			// Element 3 of the vibration pattern is 100.
			assertEquals(100, shadowOf(vibrator).getPattern()[3]);
			assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
			// Waiting 500 ms gives a stray send time to show up before checking that no TCP line
			// was logged.
			Screens.await(() -> false, 500);
			assertFalse(since(mark).contains(" TCP "));
		} finally {
			Screens.setTv("10.251.77.2", 1, old);
		}
	}

	@Test
	public void keyboardSendsTypedTextOnEnterAndNothingWhenEmpty() throws Exception {
		Activity control = Screens.control();
		tab(control, 3);
		EditText box = (EditText) page(control, R.id.keyboard).findViewById(R.id.keyboard);
		// Leading spaces and the final full stop are dropped, so the TV gets the text in between
		// and the box is cleared.
		box.setText("  客厅 看电影。");
		int mark = mark();
		control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(tvGot(mark, "10.251.77.2 TCP INPUT:客厅 看电影\n"));
		assertEquals("", box.getText().toString());

		mark = mark();
		// Text with nothing left after trimming sends nothing.
		box.setText("。 ");
		control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Screens.await(() -> false, 500);
		assertFalse(since(mark).contains(" TCP "));
	}

	@Test
	public void backAsksThenOkClosesTheTvLinkAndStopsTheService() throws Exception {
		Activity control = Screens.control();
		tab(control, 2);
		control.findViewById(R.id.mBottomButton).performClick();
		// The dialog showing now is remembered. The first Back only hides the bottom frame, and
		// the check after it shows no new dialog opened.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog(); // the update offer, if any
		control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(control.findViewById(R.id.mBottomFrame).isShown());
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
		control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出?", shadowOf(ask).getMessage());
		int mark = mark();
		// Confirming finishes the screen, closes the TCP and UDP links, stops MainService, and the
		// TV logs a disconnect.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.await(() -> true, 0);
		assertTrue(control.isFinishing());
		assertTrue(Screens.app().socket.isClosed());
		assertTrue(Screens.app().mUDPClient.isClosed());
		assertEquals(MainService.class.getName(),
				shadowOf(Screens.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(tvGot(mark, "10.251.77.2 DISCONNECT"));
	}
}
