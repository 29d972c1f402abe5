/*
 * Robolectric tests for sharing the phone's own pictures, songs and videos with the TV from the
 * home hub. They also hold the static helpers the PC tests reuse. file() places sized, back-dated
 * files in external storage. share() and phone() open the screens and create MainService, the file
 * server the TV fetches from. list() and tap() wait for rows and press a row's popup button.
 * fetched(), fetches() and logs() poll the TV script's log for what it downloaded. sServer is
 * shared between share() and leave(), so every test that opens the hub must let leave() run.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.SyvovioApplication;
import syvovio.zk.service.MainService;

/** Jobs B13: the phone's photos, music and videos shown on the TV from the home hub (stubs/tv.py fetches them). */
@RunWith(RobolectricTestRunner.class)
public class ResourceSharePhoneTest {
	/**
	 * Set by share() and cleared by leave(). It is static because share() is static and the PC
	 * tests use it too.
	 */
	private static ServiceController<MainService> sServer;

	/** Closes the screens while this test's app runs (their picture threads stop) and the phone's file server. */
	@After
	public void leave() {
		// Screens are destroyed before the service, and the service is destroyed only if share()
		// created it.
		Screens.destroyAll();
		if (sServer != null) sServer.destroy();
		sServer = null;
	}

	/** A file of size bytes in the phone's storage, modified age minutes ago; returns its path. */
	static String file(String name, int size, int age) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		// The parent folders are made first, so names such as Pictures/2013/c.jpg can be used
		// directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		// The L makes the product a long, so large ages do not overflow int. For example, an age
		// of 5 sets the time 300000 ms back. The tests use these ages to fix the newest-first
		// order.
		f.setLastModified(System.currentTimeMillis() - age * 60000L);
		return f.getPath();
	}

	/** The home hub (the program's start, then the hub with the TVs found, its file server running) → resource sharing. */
	static ResourceShareActivity share() throws Exception {
		Activity control = Screens.control();
		HomeActivity.launch(control, Screens.app().mTVDeviceList);
		HomeActivity home = (HomeActivity) Screens.next(3000);
		// The service is only created, which runs its onCreate; it is not started through the
		// activity.
		sServer = Robolectric.buildService(MainService.class, new Intent(home, MainService.class)).create();
		home.findViewById(R.id.ibt_resourceShare).performClick();
		return (ResourceShareActivity) Screens.next(3000);
	}

	/** Resource sharing → "my phone" → Connect, with the storage mounted. */
	private static ResourceShareMainActivity phone() throws Exception {
		// The storage is set to mounted before share() so the hub sees it mounted when it starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResourceShareActivity share = share();
		share.findViewById(R.id.rshare_iv_phone_check).performClick();
		share.findViewById(R.id.btConnect).performClick();
		return (ResourceShareMainActivity) Screens.next(3000);
	}

	/** The hub's child screen with this id once its list shows count rows, laid out. */
	static AbsListView list(ActivityGroup hub, String id, int listId, int count) throws Exception {
		// The child screen is looked up by its id in the hub's LocalActivityManager.
		return list((AbsListView) hub.getLocalActivityManager().getActivity(id).findViewById(listId), count);
	}

	/** The list once it shows count rows, laid out. */
	static AbsListView list(AbsListView list, int count) throws Exception {
		// The count must be exact, so a list that shows too many rows also fails after 5 s.
		assertTrue(Screens.await(() -> list.getAdapter() != null && list.getCount() == count, 5000));
		// Robolectric lays out no views by itself. Measuring and laying out at 480×800 creates the
		// row children that getChildAt and tap() use.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** Taps row i and presses the button of the popup it opens. */
	static void tap(AbsListView list, int i, int button) throws Exception {
		list.performItemClick(list.getChildAt(i), i, i);
		// The popup is taken from the application's shadow as the latest one opened, so it must be
		// opened by the click just before.
		PopupWindow pop = shadowOf(Screens.app()).getLatestPopupWindow();
		pop.getContentView().findViewById(button).performClick();
	}

	/** What the TV fetched from the phone's storage, in order, with the sizes. */
	static List<String> fetched() throws Exception {
		List<String> out = new ArrayList<String>();
		// Group 1 is the path after the phone's file server port and group 2 is the size the TV
		// logged.
		Matcher m = Pattern.compile("FETCH http://10\\.251\\.77\\.1:7676(\\S+) (\\d+)").matcher(Screens.log("tv.log"));
		while (m.find()) {
			// Only paths inside external storage are kept, so other fetches in the same log are
			// left out.
			if (m.group(1).startsWith(Environment.getExternalStorageDirectory().getPath())) out.add(m.group(1) + " " + m.group(2));
		}
		return out;
	}

	/**
	 * Waits up to 8 s for exactly n storage fetches. A failed read of the log counts as "not yet"
	 * instead of ending the wait.
	 */
	static boolean fetches(int n) throws Exception {
		return Screens.await(() -> {
			try {
				return fetched().size() == n;
			} catch (Exception e) {
				return false;
			}
		}, 8000);
	}

	/** Whether the stand-in logs the text after the first from characters of its log (waits up to 5 s). */
	static boolean logs(String log, int from, String text) throws Exception {
		return Screens.await(() -> {
			try {
				// indexOf starting at from ignores everything logged before the caller's mark.
				return Screens.log(log).indexOf(text, from) >= 0;
			} catch (Exception e) {
				return false;
			}
		}, 5000);
	}

	/** The TV sends a line as its own keys do (stubs/tv.py's test port). */
	private static void tvKey(String line) throws Exception {
		// The connection closes when the block ends, after one UTF-8 line ending in a newline.
		try (Socket s = new Socket("10.251.77.2", 12308)) {
			s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void photosShowOnTheTvAsASlideshowOrOnThePhone() throws Exception {
		// a, b and c are shown, newest first. small.jpg at 100 KB is left out even though 104 KB
		// is shown, and the file under .thumbnails is left out too, which leaves 3 cells.
		String a = file("DCIM/a.jpg", 110 * 1024, 1);
		String b = file("DCIM/b.png", 120 * 1024, 5);
		String c = file("Pictures/2013/c.jpg", 104 * 1024, 9);
		file("DCIM/small.jpg", 100 * 1024, 2);
		file("DCIM/.thumbnails/t.jpg", 110 * 1024, 3);
		ResourceShareMainActivity hub = phone();
		AbsListView grid = list(hub, "photo", R.id.rshare_gridview, 3);

		// newest first; the show runs from the tapped picture to the end, one picture per TV acknowledgement
		int from = Screens.log("tv.log").length();
		// Tapping index 1 (b) plays b and then c: two fetches, and never a, which comes before the
		// tapped picture.
		tap(grid, 1, R.id.mguid_suggest_play_tv);
		assertTrue(fetches(2));
		// The picture share is type 2 with an empty URL on its line, followed by an online line.
		assertTrue(logs("tv.log", from, "TCP TVSHARE:2/URL:\n"));
		assertTrue(Screens.log("tv.log").indexOf("TCP online", from) > 0);
		assertEquals(List.of(b + " " + 120 * 1024, c + " " + 104 * 1024), fetched());
		// The TV's "previous" key makes the phone send b again, as the third fetch.
		tvKey(SyvovioApplication.TV_PICTURE_PREVIOUS);
		assertTrue(fetches(3));
		assertEquals(b + " " + 120 * 1024, fetched().get(2));

		// Playing on the phone starts an ACTION_VIEW intent for the file itself.
		tap(grid, 0, R.id.mguid_suggest_play_phone);
		Intent view = shadowOf(Screens.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("file://" + a), view.getData());
	}

	@Test
	public void songsAndVideosAreListedWithSizesAndPlayOnTheTvOrJoinThePlaylist() throws Exception {
		// Sizes show as whole megabytes with ".0". For example, 1300 KB is 1.27 MB and shows 1.0M,
		// and 700 KB shows 0.0M. short.mp3 at 600 KB is left out, and so is notes.txt by its type.
		String song = file("Music/海风.mp3", 1300 * 1024, 1);
		file("Music/old.wma", 700 * 1024, 5);
		file("Music/short.mp3", 600 * 1024, 2);
		String trip = file("Movies/trip.mp4", 2200 * 1024, 4);
		file("Movies/notes.txt", 2200 * 1024, 2);
		ResourceShareMainActivity hub = phone();
		hub.findViewById(R.id.iv_music).performClick();
		AbsListView songs = list(hub, "music", R.id.rshare_listview, 2);
		assertTrue(Screens.texts(hub), Screens.texts(hub).contains("海风.mp3 | 1.0M | old.wma | 0.0M"));
		tap(songs, 0, R.id.mguid_ranglist_ibt_view);
		assertTrue(fetches(1));
		// Songs go to the TV as share type 3, with the phone's file URL.
		assertTrue(Screens.log("tv.log").contains("TCP TVSHARE:3/URL:http://10.251.77.1:7676" + song));
		tap(songs, 1, R.id.mguid_ranglist_ibt_add);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		hub.findViewById(R.id.iv_movie).performClick();
		AbsListView videos = list(hub, "movie", R.id.rshare_listview, 1);
		assertTrue(Screens.texts(hub).contains("trip.mp4 | 2.0M"));
		tap(videos, 0, R.id.mguid_ranglist_ibt_view);
		assertTrue(fetches(2));
		// Videos go to the TV as share type 4.
		assertTrue(Screens.log("tv.log").contains("TCP TVSHARE:4/URL:http://10.251.77.1:7676" + trip));
		tap(videos, 0, R.id.mguid_ranglist_ibt_add);
		// Adding the same video a second time gives the "already in list" toast, and the playlist
		// keeps two entries: the song and the video.
		tap(videos, 0, R.id.mguid_ranglist_ibt_add);
		assertEquals("已添加列表", ShadowToast.getTextOfLatestToast());
		assertEquals(2, HomeActivity.mPhonePlayList.size());
	}

	@Test
	public void aHubRestoredWithoutItsDevicesClosesInsteadOfFailing() throws Exception {
		Screens.wifi();
		// mCurrent is a private static field, so it is reached by reflection.
		Field current = ResourceShareMainActivity.class.getDeclaredField("mCurrent");
		current.setAccessible(true);
		current.set(null, null); // as in a new process, where launch has not run
		// Started directly instead of through launch, the hub must finish instead of failing.
		assertTrue(Screens.start(new Intent(Screens.app(), ResourceShareMainActivity.class)).isFinishing());
	}

	@Test
	public void thePhonePlaylistPlaysItsItemsOnTheTvOrRemovesThem() throws Exception {
		file("Music/a.mp3", 700 * 1024, 1);
		String trip = file("Movies/trip.mp4", 700 * 1024, 1);
		ResourceShareMainActivity hub = phone();
		hub.findViewById(R.id.iv_music).performClick();
		tap(list(hub, "music", R.id.rshare_listview, 1), 0, R.id.mguid_ranglist_ibt_add);
		hub.findViewById(R.id.iv_movie).performClick();
		tap(list(hub, "movie", R.id.rshare_listview, 1), 0, R.id.mguid_ranglist_ibt_add);

		hub.findViewById(R.id.iv_playlist).performClick();
		AbsListView items = list(hub, "phoneplaylist", R.id.rshare_listview, 2);
		assertTrue(Screens.texts(hub).contains("a.mp3 | 0.0M | trip.mp4 | 0.0M"));
		// Row 1 is the video, so playing it sends share type 4.
		tap(items, 1, R.id.mguid_ranglist_ibt_view);
		assertTrue(fetches(1));
		assertTrue(Screens.log("tv.log").contains("TCP TVSHARE:4/URL:http://10.251.77.1:7676" + trip));
		// Removing row 0 (a.mp3) leaves only the video, which the wait below confirms.
		tap(items, 0, R.id.mguid_ranglist_ibt_min);
		list(hub, "phoneplaylist", R.id.rshare_listview, 1);
		assertTrue(Screens.texts(hub).contains("trip.mp4 | 0.0M"));
	}
}
