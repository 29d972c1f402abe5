/*
 * Drives the PC share flow: a PC search from the share screen, browsing the PC's folders, and
 * opening its files on the TV or the phone. Checks read the list's row names, the dialogs
 * Robolectric records, started Intents, and the PC and TV logs. Helpers build on one another:
 * sharePc() searches and finds the PC, pcFiles() opens its folder screen at the roots, and tap,
 * back and choose act on that screen. Marker files under target/lan change what the PC side does,
 * and each test removes them in finally.
 */
package syvovio.zk.activity.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.api.Movie;
import syvovio.zk.device.Device;

/** Jobs A4-A7: find the PC share client (stubs/pc.py), browse its folder, play its files on the TV or the phone. */
@RunWith(RobolectricTestRunner.class)
public class SharePCFileActivityTest {
	/**
	 * The root folders, in the form List.toString gives, so they can be compared with rows().
	 */
	private static final String ROOTS = "[图片, 空文件夹, 视频, 音乐]";

	/** The names a list shows, in order. */
	private static List<String> names(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listview);
		List<String> out = new ArrayList<String>();
		// With no adapter set the loop stops at once and returns an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			// Rows are either Device or Movie; any other row type throws ClassCastException.
			out.add(row instanceof Device ? ((Device) row).getDeviceName() : ((Movie) row).getName());
		}
		return out;
	}

	private static String rows(Activity activity) {
		return names(activity).toString();
	}

	/** Taps the row named name, then waits until the list shows rows (when given). */
	private static void tap(Activity activity, String name, String rows) throws Exception {
		((ListView) activity.findViewById(R.id.listview)).performItemClick(null, names(activity).indexOf(name), 0);
		// indexOf gives -1 for an absent name, which is passed on as the click position.
		shows(activity, rows);
	}

	private static void back(Activity activity, String rows) throws Exception {
		// Back is sent to the activity, so it walks up one folder, or leaves the PC from the
		// roots.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shows(activity, rows);
	}

	/** Waits until the list shows rows, with no loading view left (when rows are given). */
	private static void shows(Activity activity, String rows) throws Exception {
		// With null there is no wait at all, so callers that expect a new screen or a dialog pass
		// null.
		if (rows == null) return;
		assertTrue(rows(activity), Screens.await(() -> rows(activity).equals(rows), 5000));
		View loading = activity.findViewById(R.id.loading);
		// Layouts without a loading view pass; one that exists must be gone.
		assertTrue(loading == null || loading.getVisibility() == View.GONE);
	}

	private static String pcLog() {
		try {
			return Screens.log("pc.log");
		} catch (Exception e) {
			// The log may not exist yet; an empty string lets a surrounding await keep polling.
			return "";
		}
	}

	/** The share screen after a PC search that found the PC client. */
	private static Activity sharePc() throws Exception {
		Activity share = SharePhoneActivityTest.share();
		tap(share, "搜索PC", "[我的手机, 正在搜索PC...]");
		// The search row is replaced by the PC's name when it is found, within 5 s.
		assertTrue(Screens.await(() -> rows(share).equals("[我的手机, 书房电脑]"), 5000));
		return share;
	}

	/** The PC's folder screen, showing its roots. */
	private static Activity pcFiles() throws Exception {
		tap(sharePc(), "书房电脑", null);
		// Tapping the PC row starts a new screen.
		Activity pc = Screens.next(5000);
		assertTrue(rows(pc), Screens.await(() -> rows(pc).equals(ROOTS), 5000));
		return pc;
	}

	/** Taps a file and picks a choice of its dialog; returns the Intent of the screen this starts, if any. */
	private static Intent choose(Activity pc, String name, int button) throws Exception {
		tap(pc, name, null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// A one-element array lets the lambda store the Intent it found.
		Intent[] started = new Intent[1];
		// getNextStartedActivity takes Intents off the queue, so the first non-null one is kept;
		// after 3 s of nothing this returns null.
		Screens.await(() -> (started[0] = shadowOf(Screens.app()).getNextStartedActivity()) != null, 3000);
		return started[0];
	}

	@Test
	public void searchFindsThePcOrOffersToSearchAgain() throws Exception {
		Path quiet = Paths.get("target/lan/pc.quiet");
		// While this file exists the search finds no PC, so it ends in the search-again row.
		Files.write(quiet, new byte[0]);
		Activity share = SharePhoneActivityTest.share();
		try {
			tap(share, "搜索PC", "[我的手机, 正在搜索PC...]");
			assertTrue(Screens.await(() -> rows(share).equals("[我的手机, 重新搜索PC]"), 5000));
			TextView info = (TextView) share.findViewById(R.id.info);
			// The info text must end with the client's setup link.
			assertTrue(Screens.await(() -> info.getText().toString().endsWith("http://files.example/pc/setup.exe"), 2000));
		} finally {
			// Deleted before searching again, so the second search can find the PC.
			Files.delete(quiet);
		}
		tap(share, "重新搜索PC", "[我的手机, 正在搜索PC...]");
		assertTrue(Screens.await(() -> rows(share).equals("[我的手机, 书房电脑]"), 5000));
		// Once the PC is found the info text is cleared.
		assertEquals("", ((TextView) share.findViewById(R.id.info)).getText().toString());
	}

	@Test
	public void browseOpensFoldersAndBackLeavesThePc() throws Exception {
		Activity pc = pcFiles();
		// Opening the PC screen must have sent the TV's address to the PC.
		assertTrue(pcLog().contains("TCP TVIP:10.251.77.2"));
		tap(pc, "视频", "[clip.mp4]");
		assertTrue(Screens.texts(pc).contains("clip.mp4 | 视频"));
		back(pc, ROOTS);
		// An empty folder shows a single 文件夹为空 row.
		tap(pc, "空文件夹", "[文件夹为空]");
		back(pc, ROOTS);
		// Back from the roots opens no list, so null skips the wait.
		back(pc, null);
		assertTrue(Screens.await(() -> pcLog().contains("TCP EXITPC"), 3000));
		assertTrue(pc.isFinishing());
	}

	@Test
	public void fileChosenForTheTvIsPlayedThereFromThePc() throws Exception {
		Activity pc = pcFiles();
		tap(pc, "视频", "[clip.mp4]");
		tap(pc, "clip.mp4", null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The PC must get the file's path and reply FILEOK.
		assertTrue(Screens.await(() -> pcLog().contains("TCP PATH:clip.mp4") && pcLog().contains("REPLY FILEOK"), 3000));
		// The TV must fetch the file from the PC with the percent-encoded folder name, and all
		// 6156 bytes.
		assertTrue(Screens.awaitLog("tv.log", "FETCH http://10.251.77.3:7676/%E8%A7%86%E9%A2%91/clip.mp4 6156", 5000)
				.contains("FETCH http://10.251.77.3:7676/%E8%A7%86%E9%A2%91/clip.mp4 6156"));
	}

	@Test
	public void fileOpenedOnThePhoneComesFromThePc() throws Exception {
		Activity pc = pcFiles();
		tap(pc, "图片", "[sunset.png]");
		// The neutral button opens the file on the phone.
		Intent picture = choose(pc, "sunset.png", AlertDialog.BUTTON_NEUTRAL);
		assertEquals("image/*", picture.getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/pc/图片/sunset.png")),
				Files.readAllBytes(new File(picture.getData().getPath()).toPath()));

		back(pc, ROOTS);
		tap(pc, "音乐", "[海边 晚风.mp3]");
		Intent song = choose(pc, "海边 晚风.mp3", AlertDialog.BUTTON_NEUTRAL);
		// A song is not copied: the player gets the PC address, with the path left unencoded.
		assertEquals("http://10.251.77.3:7676/音乐/海边 晚风.mp3", song.getDataString());
		assertEquals("audio/*", song.getType());
		// The PC must log the song's path as CFILEPATH.
		assertTrue(Screens.await(() -> pcLog().contains("TCP CFILEPATH:/音乐/海边 晚风.mp3"), 3000));

		back(pc, ROOTS);
		tap(pc, "视频", "[clip.mp4]");
		Intent video = choose(pc, "clip.mp4", AlertDialog.BUTTON_NEUTRAL);
		assertEquals("http://10.251.77.3:7676/视频/clip.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
	}

	/** 420 names make a listing of 5047 bytes: more than the 5000 the phone takes in one read. */
	@Test
	public void aListingLongerThanOneReadIsShownWhole() throws Exception {
		// The pieces file, holding 5000, is in place only for this test and is removed with the
		// 420 names in finally.
		Path dir = Paths.get("stubs/data/pc/空文件夹"), pieces = Paths.get("target/lan/pc.pieces");
		List<String> names = new ArrayList<String>();
		Files.write(pieces, "5000".getBytes());
		try {
			for (int i = 1; i <= 420; i++) {
				// %04d pads to f0001 … f0420, so sorted order and creation order agree.
				names.add(String.format("f%04d.txt", i));
				Files.write(dir.resolve(names.get(i - 1)), new byte[0]);
			}
			// The whole listing must arrive, all 420 names in order.
			tap(pcFiles(), "空文件夹", names.toString());
		} finally {
			Files.delete(pieces);
			for (String name : names) Files.deleteIfExists(dir.resolve(name));
		}
	}
}
