/*
 * Drives each control tab from the home hub and checks the exact command that every button or
 * gesture produces, as recorded in the TV's log. Each test clicks one hub button and takes the
 * control screen that starts next. The tab pages run inside that screen's local activity manager
 * under ids such as "RemotePV" or "Mouse". Keys and voice open/close commands are checked on the
 * TCP channel, mouse gestures on UDP7777 and the voice stream on UDP7878. tearDown leaves the hub
 * and clears the audio source, so no state carries over into the next test.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import android.app.Activity;
import android.content.Context;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToneGenerator;

import syvovio.zk.R;
import syvovio.zk.Screens;

/** The other version's control screen from the home hub: remote, voice, mouse and keyboard tabs, against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeControlTest {

	@After
	public void tearDown() {
		HomeActivityTest.leave();
		// Clearing the recorder source keeps the provider set by the voice test from answering
		// reads in later tests.
		ShadowAudioRecord.clearSource();
	}

	/** The home hub, then one of its buttons: the control screen it opens. */
	private static ControlActivity open(int button) throws Exception {
		HomeActivityTest.home().findViewById(button).performClick();
		return (ControlActivity) Screens.next(3000);
	}

	/**
	 * Looks up a tab page by the id it runs under in the control screen's local activity manager;
	 * the manager returns null for a page it has not started.
	 */
	private static Activity page(ControlActivity control, String id) {
		return control.getLocalActivityManager().getActivity(id);
	}

	/**
	 * Clicks the view with this id on the page and hands the expected TCP code to sends, which
	 * checks that this click produced that code.
	 */
	private static void click(Activity page, int id, String code) throws Exception {
		HomeActivityTest.sends(() -> page.findViewById(id).performClick(), "TCP", code);
	}

	@Test
	public void theRemotePagesSendTheirKeysWithToneOrVibration() throws Exception {
		// The remote button must open with the remote tab checked and a three-page pager as the
		// container's first child.
		ControlActivity control = open(R.id.ibt_control);
		assertTrue(ControlActivity.iv_remote.isChecked());
		ViewPager pager = (ViewPager) ((ViewGroup) control.findViewById(R.id.control_container)).getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		Activity pv = page(control, "RemotePV"), number = page(control, "RemoteNumber"), third = page(control, "RemoteThird");
		// Waits up to 2 s for the page's decor view to be parented by the pager, that is, until
		// the pager has shown the page.
		assertTrue(Screens.await(() -> pv.getWindow().getDecorView().getParent() == pager, 2000));

		// Reset so that exactly one tone is counted for the start key; tones played in earlier
		// tests would otherwise add to the count.
		ShadowToneGenerator.reset();
		click(pv, R.id.ibt_control_start, "10");
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		click(pv, R.id.ibt_control_p_up, "29");
		click(pv, R.id.ibt_control_p_down, "30");
		click(pv, R.id.ibt_control_v_up, "25");
		// With bVibrator set on the application, the next key also drives the vibrator, whose last
		// pattern must be 0,0,0,100.
		Screens.app().bVibrator = true;
		click(pv, R.id.ibt_control_v_down, "26");
		Vibrator vibrator = (Vibrator) Screens.app().getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 0, 0, 0, 100 }, shadowOf(vibrator).getPattern());
		click(pv, R.id.ibt_control_voice_silence, "11");

		// On the second page each digit sends its own value as its code, so ibt_number7 sends "7".
		pager.setCurrentItem(1);
		assertTrue(Screens.await(() -> number.getWindow().getDecorView().getParent() == pager, 2000));
		int[] numbers = { R.id.ibt_number0, R.id.ibt_number1, R.id.ibt_number2, R.id.ibt_number3, R.id.ibt_number4,
				R.id.ibt_number5, R.id.ibt_number6, R.id.ibt_number7, R.id.ibt_number8, R.id.ibt_number9 };
		for (int i = 0; i < 10; i++) {
			click(number, numbers[i], "" + i);
		}
		click(number, R.id.ibt_number_back, "24");
		click(number, R.id.ibt_number_menu, "17");

		// keys[i] and codes[i] are paired by index: ibt_third_up sends "18", while return and menu
		// send "24" and "17", the same codes as the number page's back and menu keys.
		pager.setCurrentItem(2);
		assertTrue(Screens.await(() -> third.getWindow().getDecorView().getParent() == pager, 2000));
		int[] keys = { R.id.ibt_third_up, R.id.ibt_third_down, R.id.ibt_third_left, R.id.ibt_third_right, R.id.ibt_third_ok,
				R.id.ibt_third_main, R.id.ibt_third_return, R.id.ibt_third_app, R.id.ibt_third_setting, R.id.ibt_third_menu };
		String[] codes = { "18", "19", "20", "21", "22", "65", "24", "62", "77", "17" };
		for (int i = 0; i < keys.length; i++) {
			click(third, keys[i], codes[i]);
		}
	}

	@Test
	public void holdingTheMicStreamsTheVoiceAndTheArrowsSendKeys() throws Exception {
		// Each recorder read blocks for 20 ms and reports the whole buffer as filled, so the voice
		// page gets data at a steady pace without a real microphone.
		ShadowAudioRecord.AudioRecordSource talk = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				SystemClock.sleep(20);
				return sizeInBytes;
			}
		};
		// A concurrent set, because the provider is called from the recording thread while the
		// assertions read the set on the test thread.
		Set<AudioRecord> mics = ConcurrentHashMap.newKeySet();
		// the provider is asked at each read, from whichever thread reads: keep this screen's recorders only
		ShadowAudioRecord.setSourceProvider(record -> {
			// The match is on the stack trace text, so only recorders read from sendVoiceData are
			// counted; a recorder read from anywhere else still gets the source but stays out of
			// the set.
			if (java.util.Arrays.toString(Thread.currentThread().getStackTrace()).contains("VoiceControlActivity.sendVoiceData"))
				mics.add(record);
			return talk;
		});
		ControlActivity control = open(R.id.ibt_ciri);
		// The voice button opens with the voice tab checked and the voice page's window placed
		// directly in the container.
		assertTrue(ControlActivity.iv_voice.isChecked());
		Activity voice = page(control, "Voice");
		assertSame(voice.getWindow().getDecorView(), ((ViewGroup) control.findViewById(R.id.control_container)).getChildAt(0));

		View mic = voice.findViewById(R.id.ciri_phone);
		// the log holds earlier tests' datagrams too: this press's own must be added to them
		int datagrams = Screens.log("tv.log").split(" UDP7878 ", -1).length;
		HomeActivityTest.sends(() -> mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)), "TCP", "voice:open");
		// split with limit -1 keeps trailing empty strings, so a log holding k datagrams gives k+1
		// pieces even when it ends with one; any rise over the earlier count means this press
		// streamed at least one datagram.
		assertTrue(Screens.await(() -> {
			try {
				return Screens.log("tv.log").split(" UDP7878 ", -1).length > datagrams;
			} catch (IOException e) {
				return false;
			}
		}, 3000));
		// Lifting the finger must send its own close command. The next check then requires exactly
		// one recorder so far, and its STATE_UNINITIALIZED state shows that it was released.
		HomeActivityTest.sends(() -> mic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10)), "TCP", "voice:close");
		// the microphone is given back; a touch the system cancels ends the speaking too
		assertTrue(Screens.await(() -> mics.size() == 1 && mics.iterator().next().getState() == AudioRecord.STATE_UNINITIALIZED, 3000));
		// A second press builds a new recorder instead of reusing the released one, so the set
		// grows to two.
		HomeActivityTest.sends(() -> mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)), "TCP", "voice:open");
		assertTrue(Screens.await(() -> mics.size() == 2, 3000));
		HomeActivityTest.sends(() -> mic.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 10)), "TCP", "voice:close");
		assertTrue(Screens.await(() -> mics.size() == 2 && mics.stream().allMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED), 3000));

		// The voice page's arrows and OK key send the same codes as the keys on the remote's third
		// page.
		click(voice, R.id.ibt_ciri_up, "18");
		click(voice, R.id.ibt_ciri_down, "19");
		click(voice, R.id.ibt_ciri_left, "20");
		click(voice, R.id.ibt_ciri_right, "21");
		click(voice, R.id.ibt_ciri_ok, "22");
	}

	@Test
	public void theMousePageTurnsGesturesIntoDatagrams() throws Exception {
		ControlActivity control = open(R.id.ibt_mouse);
		Activity mouse = page(control, "Mouse");
		// The mouse button opens with the mouse page's window as the container's first child.
		assertSame(mouse.getWindow().getDecorView(), ((ViewGroup) control.findViewById(R.id.control_container)).getChildAt(0));

		// A drag from (100,100) to (130,140) arrives as one datagram carrying the move's deltas,
		// X=30 and Y=40.
		HomeActivityTest.sends(() -> {
			mouse.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
			mouse.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 140));
			return null;
		}, "UDP7777", "MOUSESIM:EVENT=1,X=30Y=40");
		// Lifting the finger after a drag sends EVENT=10 with zero deltas.
		HomeActivityTest.sends(() -> mouse.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 140)), "UDP7777", "MOUSESIM:EVENT=10,X=0Y=0");
		// A press at (50,50) released at (52,51), a move of 2 and 1 pixels, counts as a tap and
		// sends EVENT=7.
		HomeActivityTest.sends(() -> {
			mouse.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
			mouse.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 52, 51));
			return null;
		}, "UDP7777", "MOUSESIM:EVENT=7,X=0Y=0");
		// Pressing again right after that tap sends EVENT=9 on the press, and the move's deltas of
		// (4,2) arrive tripled as X=12 Y=6 under EVENT=11.
		HomeActivityTest.sends(() -> {
			mouse.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
			mouse.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 54, 52));
			return null;
		}, "UDP7777", "MOUSESIM:EVENT=11,X=12Y=6");
		// sends is given only the EVENT=11 datagram, so the EVENT=9 one is looked up in the log
		// afterwards.
		assertTrue(Screens.log("tv.log").contains("MOUSESIM:EVENT=9,X=0Y=0"));
		// Releases that press so the two-finger gestures below start with no finger down.
		mouse.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 54, 52));

		HomeActivityTest.sends(() -> {
			// These action codes use the platform's encoding: 261 is ACTION_POINTER_DOWN (5) with
			// pointer index 1 shifted left by 8 bits, and 6 is ACTION_POINTER_UP for index 0. A
			// second finger landing and the first one lifting therefore gives EVENT=2.
			mouse.dispatchTouchEvent(Screens.event(261, 100, 100, 200, 100));
			mouse.dispatchTouchEvent(Screens.event(6, 102, 101, 201, 99));
			return null;
		}, "UDP7777", "MOUSESIM:EVENT=2,X=0Y=0");
		// the second finger lifting first is a right click too, and the first one's lift no left click
		int clicks = Screens.log("tv.log").split("MOUSESIM:EVENT=7,").length;
		HomeActivityTest.sends(() -> {
			mouse.dispatchTouchEvent(Screens.event(261, 100, 100, 200, 100));
			mouse.dispatchTouchEvent(Screens.event(262, 101, 101, 201, 99));
			return null;
		}, "UDP7777", "MOUSESIM:EVENT=2,X=0Y=0");
		HomeActivityTest.sends(() -> mouse.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 101, 101)), "UDP7777", "MOUSESIM:EVENT=10,X=0Y=0");
		// The condition never holds, so await becomes a fixed 300 ms pause that gives a stray left
		// click time to reach the log.
		Screens.await(() -> false, 300);
		assertEquals(clicks, Screens.log("tv.log").split("MOUSESIM:EVENT=7,").length);
		// Both fingers moving up 40 pixels, from y=100 to y=60, give EVENT=12 with X=4 Y=0.
		HomeActivityTest.sends(() -> {
			mouse.dispatchTouchEvent(Screens.event(261, 100, 100, 200, 100));
			mouse.dispatchTouchEvent(Screens.event(MotionEvent.ACTION_MOVE, 100, 60, 200, 60));
			return null;
		}, "UDP7777", "MOUSESIM:EVENT=12,X=4Y=0");
	}

	@Test
	public void theKeyboardTabSendsTheTypedText() throws Exception {
		ControlActivity control = open(R.id.ibt_keyboard);
		Activity keyboard = page(control, "KeyBoard");
		ViewGroup container = (ViewGroup) control.findViewById(R.id.control_container);
		assertSame(keyboard.getWindow().getDecorView(), container.getChildAt(0));
		((EditText) keyboard.findViewById(R.id.keyboard)).setText("你好 TV");
		// Enter on the control screen sends the field's text after an INPUT: prefix, non-ASCII
		// characters and spaces included, and then the field must be empty.
		HomeActivityTest.sends(() -> control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)), "TCP", "INPUT:你好 TV");
		assertEquals("", ((EditText) keyboard.findViewById(R.id.keyboard)).getText().toString());

		// Switching to the mouse tab unchecks the keyboard tab and replaces the keyboard page in
		// the container rather than stacking on it, which leaves a single child.
		ControlActivity.iv_mouse.performClick();
		assertFalse(ControlActivity.iv_keyboard.isChecked());
		assertSame(page(control, "Mouse").getWindow().getDecorView(), container.getChildAt(0));
		assertEquals(1, container.getChildCount());
	}

	/**
	 * Builds a single-pointer event whose down time and event time are both now, with no meta
	 * state.
	 */
	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

}
