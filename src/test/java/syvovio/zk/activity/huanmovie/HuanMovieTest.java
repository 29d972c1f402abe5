/*
 * Tests the online movie screens with TV .2 connected. These cover the type list and its movies
 * fetched from the web server, a movie's detail with its rating and poster, search by title or
 * actor, and the play button that sends the movie's URL to the TV over TCP. Play is checked by
 * reading tv.log, where the TV also logs fetching the URL. The play test also covers reconnecting,
 * the reset code some TV types need and the case with no TV at all.
 */
package syvovio.zk.activity.huanmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;

/** Online movies (stand-in: stubs/web_huan.py with stubs/data/huan/), with the TV .2 (CH_ANDROID4.0) connected. */
@RunWith(RobolectricTestRunner.class)
public class HuanMovieTest {

	/** Clicks the bottom bar's entry with the text. */
	private static void bottomBar(Activity screen, String text) {
		// Stops at the first match and fails the test if no entry has the text.
		GridView grid = (GridView) screen.findViewById(R.id.mGridView);
		for (int i = 0; i < grid.getCount(); i++) {
			if (text.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("ItemText"))) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no bottom bar entry " + text);
	}

	private static Activity types() throws Exception {
		bottomBar(Screens.control(), "在线影视");
		Activity types = Screens.next(5000);
		assertTrue(types instanceof TypeActivity);
		return types;
	}

	@Test
	public void aTypeShowsItsMoviesAndAMovieItsDetail() throws Exception {
		Activity types = types();
		final ExpandableListView list = (ExpandableListView) types.findViewById(R.id.typeListView);
		// The groups load asynchronously; group 1 expands on click, and its two movies then load.
		assertTrue(Screens.await(() -> list.getExpandableListAdapter().getGroupCount() == 3, 5000));
		assertEquals("电视剧", ((Map<?, ?>) list.getExpandableListAdapter().getGroup(1)).get("name"));
		list.performItemClick(null, 1, 1);
		assertTrue(Screens.await(() -> list.getExpandableListAdapter().getChildrenCount(1) == 2, 5000));
		assertEquals("南城往事", ((Map<?, ?>) list.getExpandableListAdapter().getChild(1, 1)).get("title"));
		list.performItemClick(null, 3, 0); // the type is at 1, its movies at 2 and 3

		Activity detail = Screens.next(5000);
		assertTrue(detail instanceof MovieActivity);
		assertTrue(Screens.texts(detail), Screens.texts(detail).contains(
				"南城往事 | 主演:王大海 孙悦 | 导演:陈山 | 播放 | 南城一条巷子里四个家庭的二十年。"));
		// The rating must read 4.5 to within 0.01.
		assertEquals(4.5f, ((RatingBar) detail.findViewById(R.id.RatingBar01)).getRating(), 0.01f);
		final ImageView poster = (ImageView) detail.findViewById(R.id.ImageView01);
		// the poster of stubs/data/huan/posters is 60*84, the logo shown meanwhile 24*24
		assertTrue(Screens.await(() -> poster.getDrawable().getIntrinsicHeight() == 84, 5000));
	}

	@Test
	public void searchListsTheMatchingMovies() throws Exception {
		Activity types = types();
		types.findViewById(R.id.comment).performClick();
		Activity search = Screens.next(5000);
		assertTrue(search instanceof SearchActivity);
		EditText edit = (EditText) search.findViewById(R.id.edittext);
		final ListView list = (ListView) search.findViewById(R.id.movieListView);
		final TextView title = (TextView) search.findViewById(R.id.movieTitleView);

		// A title with no match gives the empty-result text and an empty list.
		edit.setText("没有这部");
		search.findViewById(R.id.searchbutton).performClick();
		assertTrue(Screens.await(() -> title.getText().length() > 0, 5000));
		assertEquals("未搜索到相关影片", title.getText().toString());
		assertEquals(0, list.getCount());

		edit.setText("林一舟"); // an actor of two movies of the catalogue
		search.findViewById(R.id.searchbutton).performClick();
		assertTrue(Screens.await(() -> list.getCount() == 2, 5000));
		assertEquals("星河归途", ((Map<?, ?>) list.getItemAtPosition(0)).get("title"));
		assertEquals("雪山救援", ((Map<?, ?>) list.getItemAtPosition(1)).get("title"));
		// Position 1 opens the second result.
		list.performItemClick(null, 1, 1);
		Activity detail = Screens.next(5000);
		assertTrue(detail instanceof MovieActivity);
		assertEquals("雪山救援", ((TextView) detail.findViewById(R.id.name)).getText().toString());
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so the piece count minus one is how often part
		// occurs, even when it sits at the very end.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** Waits until the TV stand-in's log holds part more than n times; returns its TCP messages. */
	private static List<String> awaitMore(String part, int n) throws Exception {
		Screens.await(() -> {
			try {
				return count(Screens.log("tv.log"), part) > n;
			} catch (IOException e) {
				return false;
			}
		}, 5000);
		// The assertion runs after the wait, so a timeout fails with the whole log as its message.
		String log = Screens.log("tv.log");
		assertTrue(log, count(log, part) > n);
		List<String> tcp = new ArrayList<String>();
		for (String line : log.split("\n")) {
			// Keeps what follows " TCP ", five characters, from every TCP line of the whole log,
			// oldest first.
			if (line.contains(" TCP ")) tcp.add(line.substring(line.indexOf(" TCP ") + 5));
		}
		return tcp;
	}

	@Test
	public void playSendsTheUrlAfterReconnectingAndResetting() throws Exception {
		Activity control = Screens.control();
		// load fetches the list for type 1 directly, and its first movie is opened without going
		// through the type screen.
		HashMap<String, String> movie = TypeActivity.load("list?type=1").get(0);
		MovieActivity.launch(control, movie);
		Activity detail = Screens.next(5000);
		String url = movie.get("movieUrl");
		String sent = "URL:" + url;

		detail.findViewById(R.id.playMovieButton).performClick();
		// Waits up to 5 s for the TV to fetch the URL, then checks the TCP line and that the fetch
		// logged no error.
		String log = Screens.awaitLog("tv.log", "FETCH " + url + " ", 5000);
		assertTrue(log, log.contains("TCP " + sent));
		assertFalse(log, log.contains(url + " ERROR"));

		// not connected: it reconnects to the current TV first
		Screens.app().preConnect(Screens.app().currentIp);
		// The count is taken before the click, so only a new connect line passes awaitMore.
		int connects = count(log, "CONNECT 10.251.77.1");
		detail.findViewById(R.id.playMovieButton).performClick();
		awaitMore("CONNECT 10.251.77.1", connects);
		// Awaits one more URL line than the log held before, this time sent after the reconnect.
		assertTrue(awaitMore(sent, count(log, sent)).contains(sent));

		// the TV types that need it get their reset code first
		for (String[] flagCode : new String[][] { { "1", "16" }, { "2", "76" } }) {
			// myAppIconFlag 1 must send 16, and 2 must send 76, just before the URL, as the last
			// two TCP messages.
			Screens.app().myAppIconFlag = Integer.parseInt(flagCode[0]);
			int urls = count(Screens.log("tv.log"), sent);
			detail.findViewById(R.id.playMovieButton).performClick();
			List<String> tcp = awaitMore(sent, urls);
			assertEquals(Arrays.asList(flagCode[1], sent), tcp.subList(tcp.size() - 2, tcp.size()));
		}

		// no TV: it asks for one
		Screens.app().preConnect(Screens.app().currentIp);
		Screens.app().mTVDeviceList.clear();
		Screens.app().currentIp = null;
		detail.findViewById(R.id.playMovieButton).performClick();
		assertEquals("请先连接电视", ShadowToast.getTextOfLatestToast());
	}
}
