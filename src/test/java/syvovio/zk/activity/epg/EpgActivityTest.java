package syvovio.zk.activity.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;

/** The programme guide from the TV stand-in (stubs/tv_epg.py, stubs/data/epg/channels.json), TV .2 connected. */
@RunWith(RobolectricTestRunner.class)
public class EpgActivityTest {

	@After
	public void close() {
		Screens.destroyAll();
	}

	/** Clicks the bottom bar entry of screen; returns the screen it starts. */
	public static Activity open(Activity screen, String entry) throws Exception {
		// Every entry whose ItemText equals entry is clicked; Screens.next then waits up to 5 s
		// for the screen that starts.
		GridView grid = (GridView) screen.findViewById(R.id.mGridView);
		for (int i = 0; i < grid.getCount(); i++) {
			if (entry.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("ItemText"))) {
				grid.performItemClick(null, i, i);
			}
		}
		return Screens.next(5000);
	}

	/** The row the list shows at position, as its adapter draws it now. */
	public static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row from its current data, so the row
		// shows changes without a layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	public static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int count(String line) {
		try {
			// Counts whole lines, newline included, so a longer line that merely starts with line
			// is not counted; -1 stands for an unreadable log.
			return Screens.log("tv.log").split(Pattern.quote(line + "\n"), -1).length - 1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Clicks the view and waits until the TV stand-in logs the line once more. */
	public static void sent(View view, String line) throws Exception {
		// The count is taken before the click, so a copy already in the log from an earlier step
		// cannot satisfy the wait.
		int n = count(line);
		view.performClick();
		assertTrue(line, Screens.await(() -> count(line) > n, 5000));
	}

	/** A TV that takes the requests and never answers: the control connection goes to it. */
	public static ServerSocket silentTv() throws Exception {
		// Port 0 takes any free port on the loopback address; the caller must close the returned
		// socket.
		ServerSocket silent = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		Socket tv = Screens.app().socket;
		// The app's control socket is replaced by one to the silent server before the old one is
		// closed, so requests go to a peer that accepts but never replies.
		Screens.app().socket = new Socket("127.0.0.1", silent.getLocalPort());
		tv.close();
		return silent;
	}

	/** Waits for the dialog of a TV that did not answer, with message, and clicks its OK. */
	public static void silentDialog(Activity screen, String message) throws Exception {
		// Waits up to 15 s for the latest dialog to carry exactly this message; OK must then
		// finish the screen within 2 s.
		assertTrue(Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 15000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.await(() -> screen.isFinishing(), 2000));
	}

	@Test
	public void channelsPlayAndTheGuidePlaysBooksAndCancels() throws Exception {
		Activity epg = open(Screens.control(), "节目");
		assertTrue(epg instanceof EpgActivity);
		final ListView list = (ListView) epg.findViewById(R.id.listview);
		// The list fills asynchronously, so the test waits for its adapter and all four channels.
		assertTrue(Screens.await(() -> list.getAdapter() != null && list.getCount() == 4, 5000));
		// the playing channel first, each with its programme on air and the next one
		String[] names = { "湖南卫视", "CCTV-1", "浙江卫视", "东方卫视" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], text(row(list, i), R.id.title));
			assertEquals(i == 0, shown(row(list, i), R.id.isplay));
		}
		assertTrue(text(row(list, 0), R.id.now_play1).matches("\\d+:\\d+ 快乐大本营"));
		assertTrue(text(row(list, 0), R.id.now_play2).matches("\\d+:\\d+ 歌手"));
		// the logo stubs/www/channel-logo.example/chzk/ch_logo/zhejiangweishi.png (40*30)
		assertTrue(Screens.await(() -> ((ImageView) row(list, 2).findViewById(R.id.image)).getDrawable()
				.getIntrinsicWidth() == 40, 5000));

		// Playing row 2 moves the playing mark from row 0 to row 2 once the TV logs the command.
		sent(row(list, 2).findViewById(R.id.play), "EPG PLAY 浙江卫视");
		assertTrue(shown(row(list, 2), R.id.isplay));
		assertFalse(shown(row(list, 0), R.id.isplay));

		// the guide of 湖南卫视: past, on air, to book, booked
		list.performItemClick(row(list, 0), 0, 0);
		// Clicking a channel row starts EpgSingle, whose guide also loads asynchronously.
		Activity single = Screens.next(5000);
		assertTrue(single instanceof EpgSingle);
		final ListView guide = (ListView) single.findViewById(R.id.listview);
		assertTrue(Screens.await(() -> guide.getAdapter() != null && guide.getCount() == 4, 5000));
		assertEquals("湖南卫视", ((TextView) single.findViewById(R.id.chname)).getText().toString());
		final ImageView logo = (ImageView) single.findViewById(R.id.image);
		assertTrue(Screens.await(() -> logo.getDrawable().getIntrinsicWidth() == 40, 5000));
		View past = row(guide, 0);
		assertTrue(text(past, R.id.time).matches("\\d+:\\d+"));
		assertEquals("天天向上", text(past, R.id.title));
		assertTrue(text(past, R.id.desc).matches("星期[一二三四五六日]"));
		assertFalse(shown(past, R.id.icon));
		// The icon is hidden for a past programme, yet a click on it still gives the
		// ended-programme toast.
		past.findViewById(R.id.icon).performClick(); // as when the programme ends while shown
		assertEquals("节目已结束，无法预约", ShadowToast.getTextOfLatestToast());

		assertTrue(shown(row(guide, 1), R.id.isplay));
		sent(row(guide, 2).findViewById(R.id.icon), "EPG ORDER 湖南卫视 歌手");
		sent(row(guide, 3).findViewById(R.id.icon), "EPG CANCELORDER 湖南卫视 晚间新闻");
		sent(row(guide, 1).findViewById(R.id.icon), "EPG PLAY 湖南卫视");

		// back: the list marks 湖南卫视 playing again
		single.onBackPressed();
		// Back sets result code 1, and receiveResult hands that result to the list screen as
		// onActivityResult would receive it.
		assertEquals(1, shadowOf(single).getResultCode());
		shadowOf(epg).receiveResult(single.getIntent(), 1, null);
		// The list now marks row 0, the channel played from the guide, and no longer marks row 2.
		assertTrue(shown(row(list, 0), R.id.isplay));
		assertFalse(shown(row(list, 2), R.id.isplay));
	}

	@Test
	public void aTvWithoutTheGuideCannotUseIt() throws Exception {
		// A flag value that lacks the guide; the old flag comes back in finally.
		String flag = Screens.setTv("10.251.77.2", 3, "10111");
		try {
			open(Screens.control(), "节目");
			assertEquals("该电视暂不支持节目单功能", ShadowToast.getTextOfLatestToast());
		} finally {
			Screens.setTv("10.251.77.2", 3, flag);
		}
	}

	@Test
	public void aSilentTvShowsTheDialogThatClosesTheScreen() throws Exception {
		Activity control = Screens.control();
		// The silent server socket closes with the block, after the dialog has closed the guide.
		try (ServerSocket silent = silentTv()) {
			silentDialog(open(control, "节目"), "未能获取节目单，请确认电视已开启节目共享");
		}
	}
}
