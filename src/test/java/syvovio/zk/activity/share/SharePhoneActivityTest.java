/*
 * Drives sharing of the phone's own pictures, songs and videos to the TV. A ContentProvider
 * registered under the media store authority serves the rows each test adds through media(),
 * backed by real empty files on external storage. phone() starts MainService from the Intent the
 * control screen issued, so the TV can fetch files from the phone, and stopServer destroys it
 * after every test. Checks read the TV log's FETCH lines, which give the files taken from the
 * phone in order with their byte counts, along with TCP commands, toasts and thumbnail bitmaps.
 */
package syvovio.zk.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.SyvovioApplication;
import syvovio.zk.service.MainService;

/** Jobs A1-A3: the phone's photos, music and videos shown on the TV (stubs/tv.py fetches them from port 7676). */
@RunWith(RobolectricTestRunner.class)
public class SharePhoneActivityTest {
	/**
	 * Rows per content URI, in the column order of the cursor below; a new test instance starts
	 * empty.
	 */
	private final Map<Uri, List<Object[]>> mRows = new HashMap<Uri, List<Object[]>>();
	/**
	 * Non-null only once phone() has run, so stopServer destroys a service only when one was
	 * built.
	 */
	private ServiceController<MainService> mServer;

	/** The media store holds the rows added by media(). */
	@Before
	public void mediaStore() {
		// Registered before each test; query ignores projection, selection and sort order and
		// returns every row kept for the exact URI.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "_display_name", "title", "artist", "_size" });
				// A URI with no rows gives an empty cursor, not null.
				for (Object[] row : mRows.getOrDefault(uri, new ArrayList<Object[]>())) c.addRow(row);
				return c;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	@After
	public void stopServer() {
		if (mServer != null) mServer.destroy();
	}

	/** A file of size bytes on the phone's storage, listed in the media store under uri; returns its path. */
	private String media(Uri uri, String name, int size, String artist) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		List<Object[]> rows = mRows.computeIfAbsent(uri, u -> new ArrayList<Object[]>());
		// Ids run 1, 2, 3 per URI; the title drops everything from the first dot, so "My Pic.jpg"
		// gives "My Pic".
		rows.add(new Object[] { rows.size() + 1, f.getPath(), f.getName(), f.getName().replaceAll("\\..*", ""), artist, size });
		return f.getPath();
	}

	/** The share screen, from the control screen's bottom bar. */
	static Activity share() throws Exception {
		Activity control = Screens.control();
		GridView bar = (GridView) control.findViewById(R.id.bottombar).findViewById(R.id.mGridView);
		// Clicks every entry whose type is share; if none matches, nothing is clicked and next()
		// has no new screen to return.
		for (int i = 0; i < bar.getCount(); i++) {
			if ("share".equals(((Map<?, ?>) bar.getItemAtPosition(i)).get("type"))) bar.performItemClick(null, i, i);
		}
		return Screens.next(5000);
	}

	/** Share → "my phone" with the control screen's file server running; returns the tab screen. */
	private TabActivity phone() throws Exception {
		Activity share = share();
		// The service is built from the Intent the control screen started, and only create() is
		// called on it.
		mServer = Robolectric.buildService(MainService.class, shadowOf(Screens.app()).getNextStartedService()).create();
		((AbsListView) share.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		return (TabActivity) Screens.next(5000);
	}

	/** The tab's screen once its list is shown. */
	private static AbsListView tab(TabActivity phone, int tab, int count) throws Exception {
		phone.getTabWidget().getChildTabViewAt(tab).performClick();
		Activity screen = phone.getLocalActivityManager().getCurrentActivity();
		// Tab 1 is a list; tabs 0 and 2 are grids.
		AbsListView list = (AbsListView) screen.findViewById(tab == 1 ? R.id.listview : R.id.gridview);
		// Waits until the adapter is set and holds exactly count entries, so entries the screen
		// leaves out show up as a smaller count.
		assertTrue(Screens.await(() -> list.getAdapter() != null && list.getCount() == count, 5000));
		return list;
	}

	/** A 7*5 picture: what the media store's thumbnails and the videos' frames hold here. */
	private static Bitmap thumb() {
		// 7 by 5 differs from any placeholder, so thumb(grid, …) can tell them apart by size.
		return Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
	}

	/** Whether the cell shows a thumb(), not the placeholder. */
	private static boolean thumb(AbsListView grid, int i, boolean background) {
		// Builds a fresh cell with no convertView, so the result reflects the adapter's current
		// state rather than a recycled view.
		ImageView v = (ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.image);
		// Picture cells carry their thumbnail as background, video cells as the image drawable.
		Drawable d = background ? v.getBackground() : v.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 7
				&& ((BitmapDrawable) d).getBitmap().getHeight() == 5;
	}

	/** The files of this test's storage the TV fetched from the phone, in order, with their sizes. */
	private static List<String> fetched() {
		List<String> out = new ArrayList<String>();
		// Matches fetches from the phone's file server and captures the encoded path and the byte
		// count.
		Matcher m = Pattern.compile("FETCH http://10\\.251\\.77\\.1:7676(\\S+) (\\d+)").matcher(tvLog());
		while (m.find()) {
			String path = Uri.decode(m.group(1));
			// Only paths on this test's external storage count, so fetches from earlier tests or
			// other hosts are dropped.
			if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) out.add(path + " " + m.group(2));
		}
		return out;
	}

	private static String tvLog() {
		try {
			return Screens.log("tv.log");
		} catch (Exception e) {
			return "";
		}
	}

	/** The TV sends a line as its own keys do (stubs/tv.py's test port), and the show takes it in. */
	private static void tvKey(String line) throws Exception {
		// Writes one line, newline-terminated, to the TV side's test port.
		try (Socket s = new Socket("10.251.77.2", 12308)) {
			OutputStreamWriter w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			w.write(line + "\n");
			w.flush();
		}
		// Returns only once pictureState is back to 0, so the next key is not sent while the
		// previous one is still handled.
		assertTrue(Screens.await(() -> Screens.app().pictureState == 0, 3000));
	}

	@Test
	public void photosShowOnTheTvAndStepWithItsKeys() throws Exception {
		String a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg", 40000, null);
		String b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/My Pic.jpg", 50000, null);
		// 30*1024 is 30720 bytes, and the grid counts only 3 entries, so this picture is left out.
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/small.jpg", 30 * 1024, null);
		String c = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/c.png", 35000, null);
		ShadowMediaStore.setStubBitmapForThumbnails(thumb());
		AbsListView grid = tab(phone(), 0, 3);
		// Thumbnails come from the stub bitmap set above, so each of the three cells must show
		// one.
		assertTrue(Screens.await(() -> thumb(grid, 0, true) && thumb(grid, 1, true) && thumb(grid, 2, true), 5000));

		// newest first: c, b, a; the show runs from the tapped one to the end, one picture per TV acknowledgement
		grid.performItemClick(null, 0, 0);
		// a is last in the show, so its fetch marks the end.
		String end = "FETCH http://10.251.77.1:7676" + a + " 40000\n";
		// After a's fetch, the log must show a TVSHARE:2 command with an empty address.
		assertTrue(Screens.await(() -> tvLog().contains(end) && tvLog().indexOf("TCP TVSHARE:2/URL:\n", tvLog().indexOf(end)) > 0, 10000));
		// Ids 1, 2 and 4 for a, b and c put c first, and the sizes confirm each file was sent
		// whole.
		assertEquals(List.of(c + " 35000", b + " 50000", a + " 40000"), fetched());
		tvKey(SyvovioApplication.TV_PICTURE_PREVIOUS);
		// The previous key causes exactly one more fetch.
		assertTrue(Screens.await(() -> fetched().size() == 4, 5000));
		// Spaces the two keys apart.
		Thread.sleep(500);
		tvKey(SyvovioApplication.TV_PICTURE_NEXT);
		assertTrue(Screens.await(() -> fetched().size() == 5, 5000));
		// The fourth and fifth fetches must be b, then c.
		assertEquals(List.of(b + " 50000", c + " 35000"), fetched().subList(3, 5));
		assertTrue(tvLog().contains("TCP online"));
	}

	@Test
	public void olderTvGetsItsWakeCodeThenEachPictureToTheEnd() throws Exception {
		String a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg", 40000, null);
		String b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/b.jpg", 50000, null);
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/c.jpg", 35000, null);
		// The old setting is restored right after the tab opens, before the tap.
		String type = Screens.setTv("10.251.77.2", 2, "CH_SMART");
		AbsListView grid;
		try {
			grid = tab(phone(), 0, 3);
		} finally {
			Screens.setTv("10.251.77.2", 2, type);
		}
		// Position 1 is b, so the show runs b then a: two fetches.
		grid.performItemClick(null, 1, 1);
		assertTrue(Screens.await(() -> fetched().size() == 2, 5000));
		assertEquals(List.of(b + " 50000", a + " 40000"), fetched());
		// The TCP 16 line must come directly before b's TVSHARE:2 line; the two \S+ fields are
		// whatever precedes TCP on each log line.
		assertTrue(Pattern.compile("TCP 16\n\\S+ \\S+ TCP TVSHARE:2/URL:http://10.251.77.1:7676" + Pattern.quote(b)).matcher(tvLog()).find());
	}

	@Test
	public void songPlaysOnTheTv() throws Exception {
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/晚风.mp3", 700 * 1024, "陈一");
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/short.mp3", 600 * 1024, "陈一");
		// The artist <unknown> must show as 未知.
		String rain = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/雨.wav", 650 * 1024, "<unknown>");
		// short.mp3, at 600*1024 bytes, is not listed, so the count is 2.
		AbsListView list = tab(phone(), 1, 2);
		assertTrue(Screens.texts((Activity) list.getContext()).contains("雨 | 未知 | 晚风 | 陈一"));

		list.performItemClick(null, 0, 0);
		assertTrue(Screens.await(() -> fetched().size() == 1, 5000));
		// 650*1024 = 665600 bytes, the whole file.
		assertEquals(List.of(rain + " " + 650 * 1024), fetched());
		// Songs go out as TVSHARE:3.
		assertTrue(Screens.log("tv.log").contains("TCP TVSHARE:3/URL:http://10.251.77.1:7676" + rain));
	}

	@Test
	public void videoPlaysOnTheTv() throws Exception {
		String trip = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/trip.mp4", 9000, null);
		// A .txt entry in the video store is left out.
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/notes.txt", 9000, null);
		String cat = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/cat.3gp", 7000, null);
		ShadowMediaMetadataRetriever.addFrame(trip, 1, thumb());
		ShadowMediaMetadataRetriever.addFrame(cat, 1, thumb());
		AbsListView grid = tab(phone(), 2, 2);
		assertTrue(Screens.await(() -> thumb(grid, 0, false) && thumb(grid, 1, false), 5000));
		assertTrue(Screens.texts((Activity) grid.getContext()).contains("cat | trip"));

		// cat is listed first, so position 1 is trip.
		grid.performItemClick(null, 1, 1);
		assertTrue(Screens.await(() -> fetched().size() == 1, 5000));
		assertEquals(List.of(trip + " 9000"), fetched());
		assertTrue(Screens.log("tv.log").contains("TCP TVSHARE:4/URL:"));
	}

	@Test
	public void withoutTheTvEachTapAsksToConnectFirst() throws Exception {
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg", 40000, null);
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/a.mp3", 700 * 1024, "陈一");
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/a.mp4", 9000, null);
		TabActivity phone = phone();
		// After preConnect(null), every tab's tap must only bring the toast.
		Screens.app().preConnect(null);
		for (int tab = 0; tab < 3; tab++) {
			// Reset so each tab's toast is checked on its own and not passed by the previous
			// tab's.
			ShadowToast.reset();
			tab(phone, tab, 1).performItemClick(null, 0, 0);
			assertTrue(Screens.await(() -> "请先连接电视".equals(ShadowToast.getTextOfLatestToast()), 3000));
		}
		// No phone file may reach the TV log.
		assertTrue(!Screens.log("tv.log").contains(Environment.getExternalStorageDirectory().getPath()));
	}

	@Test
	public void entriesWithoutPathOrSizeAreLeftOut() throws Exception {
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI, songs = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String pic = media(images, "DCIM/a.jpg", 40000, null);
		String song = media(songs, "Music/a.mp3", 700 * 1024, "陈一");
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/a.mp4", 9000, null);
		for (Uri uri : new Uri[] { images, songs, MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
			// A row with no path is added to each store; the tabs must still count one entry each.
			mRows.get(uri).add(new Object[] { 8, null, "b", "b", null, 700 * 1024 });
		}
		// Rows with a valid path but a null size must also be left out.
		mRows.get(images).add(new Object[] { 9, pic, "a.jpg", "a", null, null });
		mRows.get(songs).add(new Object[] { 9, song, "a.mp3", "a", "陈一", null });
		TabActivity phone = phone();
		for (int tab = 0; tab < 3; tab++) tab(phone, tab, 1);
	}

	/** The connection is gone while the app still counts it as up: nothing is written, so nothing is promised. */
	@Test
	public void aTapWhoseCommandCannotBeWrittenAsksToConnectFirst() throws Exception {
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg", 40000, null);
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/a.mp3", 700 * 1024, "陈一");
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/a.mp4", 9000, null);
		TabActivity phone = phone();
		Socket closed = new Socket();
		closed.close();
		// A closed socket in place of the live one makes every write fail while the connection
		// still counts as up.
		Screens.app().socket = closed;
		for (int tab = 0; tab < 3; tab++) {
			AbsListView list = tab(phone, tab, 1);
			ShadowToast.reset();
			long start = System.currentTimeMillis();
			list.performItemClick(null, 0, 0);
			// a picture's tap does not hold the screen while the TV answers
			assertTrue(tab > 0 || System.currentTimeMillis() - start < 500);
			assertTrue(Screens.await(() -> "请先连接电视".equals(ShadowToast.getTextOfLatestToast()), 3000));
		}
		// The failed writes leave isConnected as it was.
		assertTrue(Screens.app().isConnected);
	}
}
