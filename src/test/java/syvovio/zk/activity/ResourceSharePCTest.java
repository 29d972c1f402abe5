/*
 * Robolectric tests that walk from the home hub's resource sharing to a PC running stubs/pc.py,
 * then browse its folders and play a file on the TV. search() opens the PC search and waits for it
 * to end. browser() ticks the PC it found and connects. Each test then reads or taps the hosted
 * "all" list and checks what the PC and TV scripts logged after a log position taken beforehand.
 * Some tests create files under target/lan (QUIET, KEEPALIVE, pc.pieces) to change how the PC
 * answers, and those files are deleted afterwards. leave() reuses the phone tests' teardown so
 * screens and the file server stop between tests.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvovio.zk.activity.ResourceSharePhoneTest.list;
import static syvovio.zk.activity.ResourceSharePhoneTest.logs;
import static syvovio.zk.activity.ResourceSharePhoneTest.share;
import static syvovio.zk.activity.ResourceSharePhoneTest.tap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.SyvovioApplication;

/** Job B14: the PC client's files (stubs/pc.py, sharing stubs/data/pc) browsed from the home hub and played on the TV. */
@RunWith(RobolectricTestRunner.class)
public class ResourceSharePCTest {
	/** The shared song, as the PC tells the TV to fetch it. */
	private static final String SONG = "%E9%9F%B3%E4%B9%90/%E6%B5%B7%E8%BE%B9%20%E6%99%9A%E9%A3%8E.mp3";
	/**
	 * SONG_FILE is read only for its size, which the TV's FETCH line must carry, so a match shows
	 * the whole file went across and not just the request.
	 */
	private static final Path SONG_FILE = Paths.get("stubs/data/pc/音乐/海边 晚风.mp3");
	/**
	 * Each of these exists only during the one test that creates it; leave() deletes both, so
	 * every other test sees the PC answering normally.
	 */
	private static final Path QUIET = Paths.get("target/lan/pc.quiet"), KEEPALIVE = Paths.get("target/lan/pc.keepalive");

	/** Also closes the PC connection, as leaving the browser does, so that its reader ends. */
	@After
	public void leave() throws Exception {
		// The phone tests' teardown destroys the screens and stops the file server first; the
		// static PC socket is closed after that, since it outlives every activity.
		new ResourceSharePhoneTest().leave();
		// socketpc is static, so without closing it a reader thread from one test would stay
		// blocked on its socket into the next test.
		if (ResourceShareMainPCListActivity.socketpc != null) ResourceShareMainPCListActivity.socketpc.close();
		Files.deleteIfExists(QUIET);
		Files.deleteIfExists(KEEPALIVE);
	}

	/** Resource sharing → "PC" → Connect: the PC search screen once the search is over. */
	private static ResourceShareDeviceActivity search() throws Exception {
		ResourceShareActivity share = share();
		share.findViewById(R.id.rshare_iv_pc_check).performClick();
		share.findViewById(R.id.btConnect).performClick();
		ResourceShareDeviceActivity search = (ResourceShareDeviceActivity) Screens.next(3000);
		ListView pcs = (ListView) search.findViewById(R.id.listview);
		// Up to 5 s for either an adapter on the list (PCs found) or a latest dialog that is no
		// longer the ProgressDialog (the search ended with a message). The outcome is not checked
		// here; callers assert it.
		Screens.await(() -> pcs.getAdapter() != null || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
		return search;
	}

	/** The PC search, the PC found ticked, Connect: the PC screen once it shows the PC's roots. */
	private static ResourceShareMainPCActivity browser() throws Exception {
		ResourceShareDeviceActivity search = search();
		// The row's view with id 1000 is its tick box. Connect with no PC ticked starts no screen,
		// as the first test shows.
		list((ListView) search.findViewById(R.id.listview), 1).findViewById(1000).performClick();
		search.findViewById(R.id.btConnect).performClick();
		ResourceShareMainPCActivity pc = (ResourceShareMainPCActivity) Screens.next(3000);
		// browser() returns only after the PC has answered with its four root folders, so tests
		// can tap them at once.
		list(pc, "all", R.id.mguid_ranglist_listview, 4);
		return pc;
	}

	/**
	 * The "all" child screen's file list once it shows exactly count rows, measured and laid out
	 * so its rows exist as child views.
	 */
	private static AbsListView files(ResourceShareMainPCActivity pc, int count) throws Exception {
		return list(pc, "all", R.id.mguid_ranglist_listview, count);
	}

	private static void back(ResourceShareMainPCActivity pc) {
		// Only ACTION_DOWN is sent, and that is enough for the screen to react. Inside a folder it
		// goes up one level; at the roots it ends the PC session.
		pc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void thePcsFoundShowTheirIpAndNameAndConnectOpensTheBrowser() throws Exception {
		ResourceShareDeviceActivity search = search();
		View row = list((ListView) search.findViewById(R.id.listview), 1).getChildAt(0);
		assertEquals("书房电脑[3]", ((EditText) row.findViewById(R.id.et_devicename)).getText().toString());
		TextView ip = (TextView) row.findViewById(R.id.ip_show);
		// The IP line stays hidden until the row's view with id 0 is clicked.
		assertEquals(View.GONE, ip.getVisibility());
		row.findViewById(0).performClick();
		assertEquals(View.VISIBLE, ip.getVisibility());
		assertEquals("IP:10.251.77.3", ip.getText().toString());

		search.findViewById(R.id.btConnect).performClick();
		// Connect with nothing ticked must start no screen within 200 ms.
		assertNull(Screens.next(200));
		row.findViewById(1000).performClick();
		search.findViewById(R.id.btConnect).performClick();
		ResourceShareMainPCActivity pc = (ResourceShareMainPCActivity) Screens.next(3000);
		files(pc, 4);
		// Screens.texts joins the visible texts with " | ", so each root shows as its name
		// followed by its kind label. Four roots, one of them empty.
		assertTrue(Screens.texts(pc), Screens.texts(pc).contains("图片 | 文件夹 | 空文件夹 | 文件夹 | 视频 | 文件夹 | 音乐 | 文件夹"));
		// Connecting sends the PC a TVIP line naming the TV, which the PC logs.
		assertTrue(Screens.log("pc.log").contains("TCP TVIP:10.251.77.2"));
	}

	/** A row bound again (as on scrolling) writes no name to the client and no longer shows the IP it showed. */
	@Test
	public void aRowBoundAgainWritesOnlyWhatTheUserTypesAndHidesTheIp() throws Exception {
		ListView pcs = (ListView) search().findViewById(R.id.listview);
		View row = list(pcs, 1).getChildAt(0);
		row.findViewById(0).performClick();
		// Clearing the log means only writes caused by the rebinding and the typing below are
		// counted.
		ShadowLog.clear();
		// Binding the same convertView twice is what scrolling does. If each bind added another
		// text watcher, the single typed character below would log more than twice.
		pcs.getAdapter().getView(0, row, pcs);
		pcs.getAdapter().getView(0, row, pcs);
		assertEquals(View.GONE, row.findViewById(R.id.ip_show).getVisibility());
		((EditText) row.findViewById(R.id.et_devicename)).append("1");
		assertEquals(2, ShadowLog.getLogsForTag(SyvovioApplication.TAG).stream()
				.filter(l -> l.msg.equals("成功写入客户端,配置已更改!")).count()); // one watcher: its change and after-change
	}

	@Test
	public void withoutAPcTheDialogTellsWhereToGetTheClient() throws Exception {
		// With QUIET present the PC stays silent, so the search finds nothing and ends in the
		// dialog that points to the client download.
		Files.createFile(QUIET);
		search();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("http://downloads.example/pc/ZKsetup.exe"));
	}

	@Test
	public void aSearchClosedBeforeItEndsShowsNoDialogAfterwards() throws Exception {
		// A silent PC keeps the search running until it gives up, so the Cancel below lands while
		// the search is still running.
		Files.createFile(QUIET);
		ResourceShareActivity share = share();
		share.findViewById(R.id.rshare_iv_pc_check).performClick();
		share.findViewById(R.id.btConnect).performClick();
		Screens.next(3000).findViewById(R.id.btCancel).performClick();
		// This passes only if the latest dialog is still the search's ProgressDialog and it is
		// closed. A result dialog opened after Cancel would replace it and fail the check.
		assertTrue(Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
	}

	@Test
	public void theBrowserOpensFoldersGoesBackAndPlaysAFileOnTheTv() throws Exception {
		ResourceShareMainPCActivity pc = browser();
		// Position 1 is the empty folder; its listing is a single placeholder row.
		files(pc, 4).performItemClick(null, 1, 1);
		files(pc, 1);
		assertTrue(Screens.texts(pc).contains("文件夹为空 | 未知"));
		back(pc);
		AbsListView roots = files(pc, 4);
		// Position 3 is the music folder, which holds one song.
		roots.performItemClick(null, 3, 3);
		AbsListView songs = files(pc, 1);
		assertTrue(Screens.texts(pc).contains("海边 晚风.mp3 | 音乐"));
		// Log lengths are taken before the tap so logs() matches only lines written after it.
		int pcFrom = Screens.log("pc.log").length(), tvFrom = Screens.log("tv.log").length();
		// This plays the song on the TV. The phone names the file to the PC, the TV is told the
		// PC's URL as type 3, and the TV then fetches it at full size.
		tap(songs, 0, R.id.mguid_ranglist_ibt_view);
		assertTrue(logs("pc.log", pcFrom, "TCP PATH:海边 晚风.mp3"));
		assertTrue(logs("tv.log", tvFrom, "TCP TVSHARE:3/URL:http://10.251.77.3:7676/" + SONG));
		assertTrue(logs("tv.log", tvFrom, "FETCH http://10.251.77.3:7676/" + SONG + " " + Files.size(SONG_FILE)));

		// Back from the song folder returns to the four roots. A second Back at the roots sends
		// EXITPC and finishes the "all" child screen.
		back(pc);
		files(pc, 4);
		back(pc);
		assertTrue(logs("pc.log", pcFrom, "TCP EXITPC"));
		assertTrue(pc.getLocalActivityManager().getActivity("all").isFinishing());
	}

	/** 420 names make a listing of 5047 bytes, sent in pieces of 5000: more than the phone takes in one read. */
	@Test
	public void aListingLongerThanOneReadIsShownWhole() throws Exception {
		Path dir = Paths.get("stubs/data/pc/空文件夹"), pieces = Paths.get("target/lan/pc.pieces");
		List<Path> names = new ArrayList<Path>();
		try {
			// Creates f0001.txt to f0420.txt, all empty, in the otherwise empty folder. Their 420
			// names make a listing longer than one 5000-byte piece.
			for (int i = 1; i <= 420; i++) names.add(Files.write(dir.resolve(String.format("f%04d.txt", i)), new byte[0]));
			ResourceShareMainPCActivity pc = browser();
			// Written only after browser(), so the roots listing still arrives whole and only the
			// folder listing is split.
			Files.write(pieces, "5000".getBytes());
			files(pc, 4).performItemClick(null, 1, 1);
			files(pc, 420);
			// Entries 416 and 419 come from the part of the listing past the first 5000 bytes.
			// Matching names prove the pieces were joined in order and nothing was lost at the
			// cut.
			assertEquals("f0417.txt", ResourceShareMainPCListActivity.pcpath[416]);
			assertEquals("f0420.txt", ResourceShareMainPCListActivity.pcpath[419]);
		} finally {
			Files.deleteIfExists(pieces);
			// The empty folder must be empty again, because the browsing test expects its single
			// placeholder row.
			for (Path name : names) Files.deleteIfExists(name);
		}
	}

	@Test
	public void thePcKeepAliveIsAnswered() throws Exception {
		// With this file present the PC sends a keep-alive after connecting.
		Files.write(KEEPALIVE, "1".getBytes());
		int from = Screens.log("pc.log").length();
		browser();
		assertTrue(logs("pc.log", from, "KEEPALIVE LINEON"));
		// The search for the answer starts where the keep-alive was logged, so a LINEON written
		// before it would not count.
		assertTrue(logs("pc.log", Screens.log("pc.log").indexOf("KEEPALIVE LINEON", from), "TCP LINEON"));
	}

	@Test
	public void theReaderStopsWhenItsConnectionEnds() throws Exception {
		ResourceShareMainPCActivity first = browser();
		int from = Screens.log("pc.log").length();
		// a second browser connects anew and closes the first one's socket: the first reader ends, it does not spin
		ResourceShareMainPCActivity.launch(first, HomeActivity.mCurrent, null, Screens.app().mTVDeviceList);
		files((ResourceShareMainPCActivity) Screens.next(3000), 4);
		// A condition that is never true just runs the main looper for a full second, giving a
		// reader that failed to stop time to act.
		Screens.await(() -> false, 1000);
		assertFalse(Screens.log("pc.log").substring(from).contains("TCP LINEON"));

		// sendtopc is static and writes on the current connection, so this reaches the PC through
		// the second browser's socket.
		ResourceShareMainPCListActivity.sendtopc("EXITPC"); // the PC ends the session
		assertTrue(logs("pc.log", from, "TCP EXITPC"));
		// Waiting both on the looper and in real time lets the reader thread notice the closed
		// session and let pending main-thread work drain.
		Screens.await(() -> false, 300);
		Thread.sleep(300);
		// No message 5 is left queued on pichandler after the session ended.
		assertFalse(ResourceShareMainPCListActivity.pichandler.hasMessages(5));
	}

	@Test
	public void thePcPlaylistPlaysItsFilesOnTheTvOrRemovesThem() throws Exception {
		ResourceShareMainPCActivity pc = browser();
		files(pc, 4).performItemClick(null, 3, 3);
		// Adding the song from its row's popup toasts success and puts it in the playlist shown
		// next.
		tap(files(pc, 1), 0, R.id.mguid_ranglist_ibt_add);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		pc.findViewById(R.id.iv_playlist).performClick();
		AbsListView list = list(pc, "phoneplaylist", R.id.mguid_playlist_listview, 1);
		assertTrue(Screens.texts(pc).contains("海边 晚风.mp3 | 音乐"));
		int pcFrom = Screens.log("pc.log").length(), tvFrom = Screens.log("tv.log").length();
		// Playing from the playlist follows the same path as from the browser: a PATH line to the
		// PC, then the TV fetches the full file.
		tap(list, 0, R.id.mguid_ranglist_ibt_view);
		assertTrue(logs("pc.log", pcFrom, "TCP PATH:海边 晚风.mp3"));
		assertTrue(logs("tv.log", tvFrom, "FETCH http://10.251.77.3:7676/" + SONG + " " + Files.size(SONG_FILE)));
		// The row's remove button empties the playlist; the list() call below waits for zero rows.
		tap(list, 0, R.id.mguid_ranglist_ibt_min);
		list(pc, "phoneplaylist", R.id.mguid_playlist_listview, 0);
	}
}
