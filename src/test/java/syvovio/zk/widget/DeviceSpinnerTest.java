/*
 * Drives the title bar's device button. A click shows a PopupWindow whose ListView rows are read
 * by inflating each through the adapter. Tapping the search row yields a new popup once
 * Screens.app().isSearch clears. Tapping a TV in it then sends CONNECT to the new TV and
 * DISCONNECT to the old, which ControlActivityTest.tvGot finds after a mark. The bar is checked
 * through BottomBarTest.entries.
 */
package syvovio.zk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.activity.control.ControlActivityTest;

/** The title bar's device button: its drop-down lists the TVs, searches again and switches TV. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSpinnerTest {

	private static ListView rows(PopupWindow drop) {
		return (ListView) drop.getContentView().findViewById(R.id.poupu_listview);
	}

	private static String texts(PopupWindow drop) {
		ListView list = rows(drop);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView inflates a fresh row each time.
			out.append(i > 0 ? " | " : "").append(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.spinner_tv_name)).getText());
		}
		return out.toString();
	}

	/** Taps row i of the drop-down, as a finger does. */
	private static void tap(PopupWindow drop, int i) {
		ListView list = rows(drop);
		// The row's view is passed, as on a real tap, rather than null.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void searchAgainThenPickingTheOtherTvReconnectsRetitlesAndRebuildsTheBar() throws Exception {
		Activity control = Screens.control();
		// setTv returns the earlier value, restored in finally.
		String old = Screens.setTv("10.251.77.4", 1, "1");
		try {
			TextView button = (TextView) control.findViewById(R.id.device_button);
			button.performClick();
			PopupWindow drop = shadowOf(Screens.app()).getLatestPopupWindow();
			assertEquals("客厅电视[2] | 重新搜索", texts(drop));

			// Marked before the tap, so tvGot only sees messages sent after it.
			int mark = ControlActivityTest.mark();
			// Row 1 is the search row here.
			tap(drop, 1);
			// Done when a different popup is the latest and the search flag is cleared.
			assertTrue(Screens.await(() -> shadowOf(Screens.app()).getLatestPopupWindow() != drop
					&& !Screens.app().isSearch, 5000));
			PopupWindow found = shadowOf(Screens.app()).getLatestPopupWindow();
			assertEquals("客厅电视[2] | 卧室电视[4] | 重新搜索", texts(found));

			// Row 1 is now the second TV.
			tap(found, 1);
			assertTrue(ControlActivityTest.tvGot(mark, "10.251.77.4 CONNECT 10.251.77.1"));
			assertTrue(ControlActivityTest.tvGot(mark, "10.251.77.2 DISCONNECT"));
			assertTrue(Screens.await(() -> Screens.app().isConnected, 3000));
			assertEquals("10.251.77.4", Screens.app().currentIp);
			assertEquals("卧室电视[4]", button.getText().toString());
			// the LCD TV has no online movies: the bar was rebuilt without them
			assertEquals("影视 遥控 游戏 分享 节目 应用 设置", BottomBarTest.entries(control));
		} finally {
			Screens.setTv("10.251.77.4", 1, old);
		}
	}
}
