/*
 * Tests the TV list screen that the search opens when two TVs answer. The @Before makes the second
 * TV answer, walks main and the search to the list, and lays out its ListView so rows exist. The
 * @After ends the screens and puts back the second TV's answer and the first TV's name, which the
 * rename test changes.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.activity.control.ControlActivity;

/** Two TVs on the LAN: the list screen, choosing a TV, renaming one. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTVActivityTest {

	private String mOld;
	private Activity mList;

	@Before
	public void twoTvs() throws Exception {
		// Field 1 set to 1 makes the second TV answer too; mOld keeps the previous value for
		// @After.
		mOld = Screens.setTv("10.251.77.4", 1, "1");
		Screens.wifi();
		Screens.app().getSharedPreferences("CHZK_start", Context.MODE_PRIVATE).edit().putBoolean("5.21.start", false).commit();
		Screens.start(new android.content.Intent(Screens.app(), main.class));
		Screens.next(2000);
		// Gets a longer wait than the first screen, since the search must finish before it opens
		// the list.
		mList = Screens.next(8000);
		ListView rows = (ListView) mList.findViewById(R.id.listview);
		// A ListView has no child rows until it is measured and laid out; 480 by 800 gives room
		// for both rows.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
	}

	@After
	public void oneTv() throws Exception {
		Screens.destroyAll();
		Screens.setTv("10.251.77.4", 1, mOld);
		// The rename test sends a new name to the first TV, so its name field is set back here.
		Screens.setTv("10.251.77.2", 8, "客厅电视");
	}

	private View row(int position) {
		// getChildAt counts the rows on screen, which match list positions here because both rows
		// fit without scrolling.
		return ((ListView) mList.findViewById(R.id.listview)).getChildAt(position);
	}

	@Test
	public void bothTvsAreListedUnderTheSsid() throws Exception {
		assertTrue(mList instanceof ConnectTVActivity);
		assertEquals("[ZK-LAN]", ((TextView) mList.findViewById(R.id.ssid)).getText().toString());
		// Each row shows the TV's name, with the last part of its address in brackets.
		assertEquals("客厅电视[2]", ((TextView) row(0).findViewById(R.id.title_init)).getText().toString());
		assertEquals("卧室电视[4]", ((TextView) row(1).findViewById(R.id.title_init)).getText().toString());
	}

	@Test
	public void tappingARowConnectsToThatTv() throws Exception {
		ListView rows = (ListView) mList.findViewById(R.id.listview);
		// Tapping row 1 connects to the second TV, not the one the search alone would pick.
		rows.performItemClick(row(1), 1, 1);
		assertTrue(Screens.next(2000) instanceof ControlActivity);
		assertTrue(Screens.await(() -> Screens.app().isConnected, 5000));
		assertEquals("10.251.77.4", Screens.app().currentIp);
		assertTrue(Screens.awaitLog("tv.log", "10.251.77.4 CONNECT", 3000).contains("10.251.77.4 CONNECT"));
	}

	@Test
	public void renameSavesByMacAndTellsTheTv() throws Exception {
		mList.findViewById(R.id.chang_name).performClick();
		// The change-name button switches the rows to edit mode. Running the looper for 200 ms and
		// laying out again brings up the rebuilt rows.
		Screens.await(() -> false, 200);
		rowsLayout();
		((EditText) row(0).findViewById(R.id.title)).setText("");
		row(0).findViewById(R.id.chang).performClick();
		// An empty name is refused, so nothing is stored under the TV's MAC.
		assertNull(prefs().getString("00:1a:2b:3c:4d:02", null));

		((EditText) row(0).findViewById(R.id.title)).setText("书房电视");
		row(0).findViewById(R.id.chang).performClick();
		// The name is stored in CHZK_tvName under the TV's MAC and sent to the TV over UDP.
		assertEquals("书房电视", prefs().getString("00:1a:2b:3c:4d:02", null));
		assertTrue(Screens.awaitLog("tv.log", "TV_CONTROL:SET_NAME=书房电视", 3000).contains("10.251.77.2 UDP12306 TV_CONTROL:SET_NAME=书房电视"));
		Screens.await(() -> false, 200);
		rowsLayout();
		assertEquals("书房电视[2]", ((TextView) row(0).findViewById(R.id.title_init)).getText().toString());
		// After saving, the row leaves edit mode: the edit field is hidden and the title shows the
		// new name.
		assertFalse(row(0).findViewById(R.id.title).isShown());
	}

	private void rowsLayout() {
		ListView rows = (ListView) mList.findViewById(R.id.listview);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
	}

	private android.content.SharedPreferences prefs() {
		return Screens.app().getSharedPreferences("CHZK_tvName", Context.MODE_PRIVATE);
	}
}
