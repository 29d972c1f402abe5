/*
 * Drives the movie screens under Robolectric: it opens MovieActivity from the control screen's
 * bottom bar, switches the tabs it hosts, and checks the visible text, poster bitmaps, the portal
 * request log and the TV log. Lists fill in the background, so every check polls through
 * Screens.await with a timeout instead of asserting at once. Log checks first record the log's
 * current length or request count, so only lines written during the test are judged. Tests that
 * change the TV setting or write portal reply files put them back in finally, so later tests see
 * the default catalogue again.
 */
package syvovio.zk.activity.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.api.Movie;

/**
 * The movie screens from the bottom bar's movie entry, against the movie portal stand-in
 * (stubs/web_movie.py, catalogue stubs/data/movie) and the TV stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {

	/**
	 * Prefix of the play addresses the TV is told to fetch; tests append an episode's file name to
	 * it.
	 */
	private static final String PLAY = "http://video-search.example:8080/ciri/play/";

	/** Control screen, then the bottom bar's first entry (影视). */
	private static MovieActivity open() throws Exception {
		((GridView) Screens.control().findViewById(R.id.mGridView)).performItemClick(null, 0, 0);
		// Waits up to 3 s for the screen the click started; the cast throws ClassCastException if
		// the first bar entry opens anything other than MovieActivity.
		return (MovieActivity) Screens.next(3000);
	}

	/** Taps tab i and returns the activity it hosts. */
	private static Activity tab(MovieActivity movie, int i, String tag) {
		// The click switches the TabHost first, so the LocalActivityManager already holds the
		// hosted activity under its tag; tags used here are 推荐, 排行 and 分类.
		movie.getTabHost().getTabWidget().getChildTabViewAt(i).performClick();
		return movie.getLocalActivityManager().getActivity(tag);
	}

	/**
	 * Only the tail of the joined texts must match, so headings and the search box before the list
	 * are ignored, but the listed titles must match exactly and in order.
	 */
	private static void shows(Activity screen, String texts) throws Exception {
		// Polls for up to 5 s; the assert after it repeats the check so a failure message carries
		// the text actually shown.
		Screens.await(() -> Screens.texts(screen).endsWith(texts), 5000);
		assertTrue(Screens.texts(screen), Screens.texts(screen).endsWith(texts));
	}

	/** A catalogue poster (24x32), not the default picture (24x24). */
	private static boolean poster(Drawable d) {
		// Only height is checked, so any bitmap 32 high counts as a poster and the 24-high default
		// picture does not.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getHeight() == 32;
	}

	private static boolean postersShown(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			// One cell that still shows the default picture fails the whole grid, so the caller's
			// await keeps polling until every image has arrived.
			if (!poster(((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable())) return false;
		}
		// An empty grid counts as not shown, so a grid that is not yet laid out never passes.
		return grid.getChildCount() > 0;
	}

	@Test
	public void recommendFillsTopAndBothGridsWithPosters() throws Exception {
		// The recommend tab is open first, so it is fetched by tag with no tap.
		Activity recommend = open().getLocalActivityManager().getActivity("推荐");
		shows(recommend, "星河彼岸 | 长街夜雨 | 山海之间 | 北方的风 | 少年与海 | 城南旧梦 | 午夜列车");
		GridView grid1 = (GridView) recommend.findViewById(R.id.gridview1);
		GridView grid2 = (GridView) recommend.findViewById(R.id.gridview2);
		ImageView top = (ImageView) recommend.findViewById(R.id.image);
		// Posters arrive after the titles, so they get their own wait covering the top image and
		// every cell of both grids.
		assertTrue(Screens.await(() -> poster(top.getDrawable()) && postersShown(grid1) && postersShown(grid2), 5000));
	}

	@Test
	public void rankGuideSwitchesBetweenMovieAndTvBillboards() throws Exception {
		Activity rank = tab(open(), 1, "排行");
		// Position 1 of gridview1 is the TV guide; tapping it must replace the movie titles with
		// the TV titles, leaving the two guide entries first.
		shows(rank, "电影 | 电视剧 | 星河彼岸 | 北方的风 | 城南旧梦 | 风起时");
		((GridView) rank.findViewById(R.id.gridview1)).performItemClick(null, 1, 1);
		shows(rank, "电影 | 电视剧 | 长安少年行 | 春风十里");
	}

	@Test
	public void classifyListsCategoriesAndPagesInNinesToTheEnd() throws Exception {
		// Counts portal requests logged before the screen opens; split with limit -1 keeps
		// trailing empty pieces, so the piece count is always one more than the number of matches,
		// and only the difference is compared later.
		int pages = Screens.log("http.log").split("videosearch.example:8080", -1).length;
		Activity classify = tab(open(), 2, "分类");
		GridView grid = (GridView) classify.findViewById(R.id.gridview2);
		// 动漫 has no titles: no entry
		shows(classify, "电影 | 电视剧 | 星河彼岸 | 长街夜雨 | 山海之间 | 北方的风 | 少年与海 | 城南旧梦 | 午夜列车 | 白鹭湖 | 风起时");
		// Three scrolls to the last item: the first loads page 2 after the first nine titles, and
		// the later ones reach the end and must request nothing more.
		for (int i = 0; i < 3; i++) {
			grid.setSelection(grid.getCount() - 1);
			// The condition never holds, so this only waits out 500 ms for a page request to run.
			Screens.await(() -> false, 500);
		}
		// Nine titles from page 1 plus one from page 2 give 10, so the last one sits at position
		// 9.
		assertEquals(10, grid.getCount());
		assertEquals("海上灯塔", ((Movie) grid.getItemAtPosition(9)).getName());
		// page 1 and page 2, no request past the end
		assertEquals(pages + 2, Screens.log("http.log").split("videosearch.example:8080", -1).length);
		((GridView) classify.findViewById(R.id.gridview1)).performItemClick(null, 1, 1);
		// Position 1 of the category grid switches the listing to TV titles.
		shows(classify, "电影 | 电视剧 | 长安少年行 | 春风十里 | 海的女儿");
	}

	@Test
	public void searchListsMatchesOfEverySourceOrNothing() throws Exception {
		MovieActivity movie = open();
		((EditText) movie.getLocalActivityManager().getActivity("推荐").findViewById(R.id.edittext)).setText("海");
		// Enter goes to MovieActivity itself rather than to the edit box, and it starts the search
		// screen with the keyword typed on the recommend tab.
		movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Activity search = Screens.next(3000);
		// iqiyi, sohu, m1905, youku, cntv (letv has none)
		shows(search, "山海之间 | 少年与海 | 海上灯塔 | 山海之间 | 少年与海 | 海上灯塔 | 海的女儿 | 海的女儿 | 更多");
		((EditText) search.findViewById(R.id.edittext)).setText("无此片");
		// A keyword no source matches must leave the result grid empty, with no 更多 entry.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		GridView grid = (GridView) search.findViewById(R.id.gridview);
		assertTrue(Screens.await(() -> grid.getCount() == 0, 5000));
		((EditText) search.findViewById(R.id.edittext)).setText("");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// With an empty keyword the outcome is this toast instead of a new search.
		assertEquals("未搜索到相关影片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void episodeOfASeriesPlaysOnTheTvAfterItsCode() throws Exception {
		// setTv returns the TV's previous value so finally can restore it; start marks where this
		// test's TV log lines begin.
		String old = Screens.setTv("10.251.77.2", 2, "CH_SMART");
		int start = Screens.log("tv.log").length();
		try {
			Activity rank = tab(open(), 1, "排行");
			shows(rank, "风起时");
			((GridView) rank.findViewById(R.id.gridview1)).performItemClick(null, 1, 1);
			shows(rank, "长安少年行 | 春风十里");
			((GridView) rank.findViewById(R.id.gridview2)).performItemClick(null, 0, 0);
			Activity play = Screens.next(3000);
			// The play screen shows the title, cast, director, the play button and the first
			// episode numbers.
			assertTrue(Screens.texts(play).contains("长安少年行 | 主演：李航 程雪 顾言 | 导演：赵北 | 立即播放 | 1 | 2 | 3"));
			assertTrue(Screens.await(() -> poster(((ImageView) play.findViewById(R.id.image)).getDrawable()), 5000));
			GridView episodes = (GridView) play.findViewById(R.id.movie_play_grid);
			// The series has 24 episodes, and all of them are listed even though some cannot be
			// played yet.
			assertEquals(24, episodes.getCount());
			// Position 2 is episode 3, which is why the file ends in _3.
			episodes.performItemClick(null, 2, 2);
			// awaitLog returns the whole log once the line appears; substring(start) drops lines
			// from earlier tests.
			String log = Screens.awaitLog("tv.log", "FETCH " + PLAY + "t01_letv_3.m3u8 ", 5000).substring(start);
			// (?s) lets .* cross lines, so the regex fixes only the order: TCP 16, then the
			// TVSHARE:4 command with the episode's address, then the fetch with any byte count.
			assertTrue(log, log.matches("(?s).* TCP 16\n.* TCP TVSHARE:4/URL:" + PLAY + "t01_letv_3.m3u8\n.* FETCH "
					+ PLAY + "t01_letv_3.m3u8 \\d+\n.*"));
			// episode 22 is not online yet on any source
			episodes.performItemClick(null, 21, 21);
			// Position 21 is episode 22; its failure shows as this toast rather than a command to
			// the TV.
			assertTrue(Screens.await(() -> "获取播放地址失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			Screens.setTv("10.251.77.2", 2, old);
		}
	}

	@Test
	public void playWithoutTvAsksToConnectFirst() throws Exception {
		// With this TV setting the play button must only ask for a connection.
		String old = Screens.setTv("10.251.77.2", 1, "0");
		int start = Screens.log("tv.log").length();
		try {
			Activity recommend = open().getLocalActivityManager().getActivity("推荐");
			shows(recommend, "午夜列车");
			recommend.findViewById(R.id.image).performClick();
			Screens.next(3000).findViewById(R.id.play_now).performClick();
			assertTrue(Screens.await(() -> "请先连接电视".equals(ShadowToast.getTextOfLatestToast()), 5000));
			// No share command may be logged after start.
			assertFalse(Screens.log("tv.log").substring(start).contains("TVSHARE"));
		} finally {
			Screens.setTv("10.251.77.2", 1, old);
		}
	}

	/**
	 * True only when the loading view is gone and the grid holds exactly count items, both within
	 * 5 s; a grid filled while loading still shows does not count.
	 */
	private static boolean loaded(Activity screen, int grid, int count) throws Exception {
		return Screens.await(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE
				&& ((GridView) screen.findViewById(grid)).getCount() == count, 5000);
	}

	@Test
	public void shortOddOrFailedPortalRepliesEndTheLoading() throws Exception {
		// Reply files written here take the place of the portal's searchVideo and videobillboard
		// replies during this test; finally deletes them so later tests get the catalogue again.
		Path dir = Paths.get("target/lan/www/ciri.smart-tv.cn/ciri");
		Path recommended = dir.resolve("searchVideo"), billboard = dir.resolve("videobillboard");
		Files.createDirectories(dir);
		String poster = "\"poster\":\"http://video-search.example:8080/ciri/poster/m01.png\"";
		try {
			// two recommended titles, one without an episode count; a film whose count is empty
			Files.write(recommended, ("[{\"title\":\"甲\",\"videoSets\":\"1\"," + poster + "},{\"title\":\"乙\",\"videoSets\":\"全集\","
					+ poster + "}]").getBytes(StandardCharsets.UTF_8));
			// The only billboard entry has an empty videoSets.
			Files.write(billboard, ("{\"videos\":[{\"title\":\"丙\",\"videoSets\":\"\"," + poster + "}]}").getBytes(StandardCharsets.UTF_8));
			MovieActivity movie = open();
			Activity recommend = movie.getLocalActivityManager().getActivity("推荐");
			shows(recommend, "甲 | 乙");
			// Both titles show in the text, yet gridview1 must end with one entry and the loading
			// view gone.
			assertTrue(loaded(recommend, R.id.gridview1, 1));
			Activity rank = tab(movie, 1, "排行");
			shows(rank, "电影 | 电视剧 | 丙");
			// a reply without the list, then no answer: the grid empties and the loading view goes
			Files.write(billboard, "{}".getBytes(StandardCharsets.UTF_8));
			((GridView) rank.findViewById(R.id.gridview1)).performItemClick(null, 1, 1);
			// A reply of {} has no list, so the grid must empty and the loading view must go
			// instead of waiting on.
			assertTrue(loaded(rank, R.id.gridview2, 0));
			Files.write(billboard, new byte[0]);
			((GridView) rank.findViewById(R.id.gridview1)).performItemClick(null, 0, 0);
			// An empty body is handled the same way, here for the movie guide.
			assertTrue(loaded(rank, R.id.gridview2, 0));
			Files.write(recommended, new byte[0]);
			// A new screen opened on an empty recommend reply must also end its loading with an
			// empty grid.
			assertTrue(loaded(open().getLocalActivityManager().getActivity("推荐"), R.id.gridview1, 0));
		} finally {
			Files.deleteIfExists(recommended);
			Files.deleteIfExists(billboard);
		}
	}

	@Test
	public void aTapWhileANewListLoadsOpensTheShownTitle() throws Exception {
		MovieActivity movie = open();
		Activity rank = tab(movie, 1, "排行");
		shows(rank, "风起时");
		((GridView) rank.findViewById(R.id.gridview1)).performItemClick(null, 1, 1);
		// After a second the TV list has arrived but is not yet displayed.
		Thread.sleep(1000); // the tv list has come in, not yet shown
		((GridView) rank.findViewById(R.id.gridview2)).performItemClick(null, 3, 3);
		// Position 3 of the movie list still on screen is 风起时, so the tap must open the shown
		// title and not the fourth TV title.
		assertTrue(Screens.texts(Screens.next(3000)).contains("风起时"));

		((EditText) movie.getLocalActivityManager().getActivity("推荐").findViewById(R.id.edittext)).setText("海");
		movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Activity search = Screens.next(3000);
		shows(search, "海的女儿 | 更多");
		((EditText) search.findViewById(R.id.edittext)).setText("无此片");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Thread.sleep(1000);
		((GridView) search.findViewById(R.id.gridview)).performItemClick(null, 7, 7);
		assertTrue(Screens.texts(Screens.next(3000)).contains("海的女儿"));
	}

	/** The system brings a screen back in a new process: what launch() kept in memory is gone. */
	@Test
	public void playAndSearchScreensRecreatedKeepTheirTitleAndKeyword() throws Exception {
		MovieActivity movie = open();
		Activity recommend = movie.getLocalActivityManager().getActivity("推荐");
		shows(recommend, "午夜列车");
		recommend.findViewById(R.id.image).performClick();
		// Only the Intent is kept; the screen is restarted from it after the static fields are
		// cleared.
		Intent play = Screens.next(3000).getIntent();
		((EditText) recommend.findViewById(R.id.edittext)).setText("海");
		movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Intent search = Screens.next(3000).getIntent();
		for (String name : new String[] { "MoviePlay.mMovie", "Search.keyword" }) {
			// Each name splits at the dot into the class in this package and its static field.
			Field f = Class.forName("syvovio.zk.activity.movie." + name.split("\\.")[0]).getDeclaredField(name.split("\\.")[1]);
			f.setAccessible(true);
			// Setting null on a static field clears it, as a new process would.
			f.set(null, null);
		}
		// The tapped top image's title, 星河彼岸, must come back from the Intent alone.
		assertTrue(Screens.texts(Screens.start(play)).contains("星河彼岸"));
		shows(Screens.start(search), "海的女儿 | 更多");
	}
}
