package syvovio.zk.activity.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syvovio.zk.activity.control.ControlActivityTest.mark;
import static syvovio.zk.activity.control.ControlActivityTest.page;
import static syvovio.zk.activity.control.ControlActivityTest.since;
import static syvovio.zk.activity.control.ControlActivityTest.tab;
import static syvovio.zk.activity.control.ControlActivityTest.tvGot;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syvovio.zk.R;
import syvovio.zk.Screens;

/** The mouse pad: touches become MOUSESIM datagrams to the TV's UDP 7777. */
@RunWith(RobolectricTestRunner.class)
public class MouseControlTest {

	/**
	 * The pad view found by pad; touch sends every event to it.
	 */
	private View mPad;

	/** One event with the given pointers' (x, y). */
	private void touch(int action, float... xy) {
		Screens.touch(mPad, action, xy);
	}

	/**
	 * Passes when the TV log since mark holds the full datagram line for this EVENT value, ending
	 * in a newline.
	 */
	private static void sent(int mark, String event) throws Exception {
		assertTrue(event, tvGot(mark, "10.251.77.2 UDP7777 MOUSESIM:EVENT=" + event + "\n"));
	}

	private void pad() throws Exception {
		Activity control = Screens.control();
		tab(control, 2);
		mPad = page(control, R.id.control_mouse).findViewById(R.id.control_mouse);
	}

	@Test
	public void movesTapsTwoFingerTapsWheelAndDoubleTapDrag() throws Exception {
		pad();

		int mark = mark();
		// A drag from (100,100) to (130,96) reports the move as X=30 Y=-4, and lifting the finger
		// then sends event 10.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 130, 96);
		touch(MotionEvent.ACTION_UP, 130, 96);
		sent(mark, "1,X=30Y=-4");
		sent(mark, "10,X=0Y=0");

		mark = mark();
		// Moving only (2,1) between down and up still counts as a tap, event 7; a second down
		// right after it sends event 9.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 102, 101);
		sent(mark, "7,X=0Y=0");
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		sent(mark, "9,X=0Y=0");
		// During that drag the move (5,-2) arrives as X=15 Y=-6, three times the finger's
		// distance.
		touch(MotionEvent.ACTION_MOVE, 105, 98);
		sent(mark, "11,X=15Y=-6");
		touch(MotionEvent.ACTION_UP, 105, 98);

		mark = mark();
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 100, 200, 100);
		touch(MotionEvent.ACTION_POINTER_UP, 103, 102, 201, 99);
		sent(mark, "2,X=0Y=0");
		mark = mark();
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 100, 200, 100);
		touch(MotionEvent.ACTION_POINTER_2_UP, 101, 100, 202, 101); // the second finger lifts first
		sent(mark, "2,X=0Y=0");

		touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 100, 200, 100);
		// Both fingers move down 35 px and the wheel reports -3; the later move up by 50 px
		// reports 5.
		touch(MotionEvent.ACTION_MOVE, 100, 135, 200, 135);
		sent(mark, "12,X=-3Y=0");
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 200, 200, 200);
		for (int i = 0; i < 4; i++) touch(MotionEvent.ACTION_MOVE, 100, 150, 200, 150); // every 4th move scrolls
		sent(mark, "12,X=5Y=0");
	}

	@Test
	public void quickMovesArriveEachOnceInOrder() throws Exception {
		pad();
		int mark = mark();
		touch(MotionEvent.ACTION_DOWN, 0, 100);
		StringBuilder want = new StringBuilder();
		// x grows by i on move i, so each move is i px from the last and the TV should log X=1, 2,
		// … 300 in that order, none merged or lost; the finger lifts at 1+…+300 = 45150.
		for (int i = 1, x = 0; i <= 300; i++) {
			touch(MotionEvent.ACTION_MOVE, x += i, 100);
			want.append(i).append(' ');
		}
		touch(MotionEvent.ACTION_UP, 45150, 100);
		sent(mark, "10,X=0Y=0");
		StringBuilder got = new StringBuilder();
		// The regex only picks moves with a non-negative X and Y=0, which is every move this drag
		// makes.
		for (Matcher m = Pattern.compile("EVENT=1,X=(\\d+)Y=0").matcher(since(mark)); m.find();) got.append(m.group(1)).append(' ');
		assertEquals(want.toString(), got.toString());
	}
}
