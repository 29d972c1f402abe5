/*
 * Walks the movie guide's pages: today's pick, the ranking, the categories, search and the
 * playlist. Each page runs in the guide's local activity manager under "suggest", "ranglist" or
 * "search". The helpers wait for a page's list to fill, render every row through its adapter to
 * compare texts, and tap a row to get the popup window it opens. A popup's play button must make
 * the TV receive MEDIA with the file name appended, and playback on the phone is checked through
 * the started activity's intent. Some tests replace portal answers with overlay files and delete
 * them in finally.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;

/**
 * The other version's movie guide, opened from the home hub with the TV stand-in connected, against the
 * video portal and jump host stand-in (stubs/web_guide.py, catalogue stubs/data/guide/catalogue.json).
 */
@RunWith(RobolectricTestRunner.class)
public class MovieGuidActivityTest {

	/**
	 * Prefix of the TCP play command; plays appends the file name, for example "203_3.mp4" after a
	 * popup's third episode is chosen.
	 */
	private static final String MEDIA = "TVSHARE:4/URL:http://media.vod.example:81/";

	@After
	public void tearDown() {
		HomeActivityTest.leave();
	}

	private static MovieGuidActivity guide(HomeActivity home) throws Exception {
		home.findViewById(R.id.ibt_movieguid).performClick();
		return (MovieGuidActivity) Screens.next(3000);
	}

	/** The list of the guide's page running under id, once it holds at least n rows. */
	private static ListView list(MovieGuidActivity guide, String id, int listId, int n) throws Exception {
		// The wait's outcome is ignored: after 5 s the list is returned however many rows it
		// holds, and the caller's assertions then fail on a short list. The page is null until the
		// guide starts it, hence the null check before the list is looked up.
		Screens.await(() -> guide.getLocalActivityManager().getActivity(id) != null
				&& ((ListView) guide.getLocalActivityManager().getActivity(id).findViewById(listId)).getCount() >= n, 5000);
		return (ListView) guide.getLocalActivityManager().getActivity(id).findViewById(listId);
	}

	/** Each row's two texts: "name desc|". */
	private static String rows(ListView list, int name, int desc) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView inflates every row afresh, so rows that are not on screen are
			// read too.
			View row = list.getAdapter().getView(i, null, list);
			out.append(((TextView) row.findViewById(name)).getText()).append(' ')
					.append(((TextView) row.findViewById(desc)).getText()).append('|');
		}
		return out.toString();
	}

	private static View tap(ListView list, int row) {
		// Clicks the row with its position as both position and id; the row opens a popup, read
		// back as the application's latest popup window.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf(Screens.app()).getLatestPopupWindow().getContentView();
	}

	private static void click(View popup, int id) {
		popup.findViewById(id).performClick();
	}

	/** Clicks "play" in the popup and waits until the TV is told to play the file. */
	private static void plays(View popup, String file) throws Exception {
		HomeActivityTest.sends(() -> popup.findViewById(R.id.mguid_ranglist_ibt_view).performClick(), "TCP", MEDIA + file);
	}

	/**
	 * Episode buttons are numbered from 1, so n=3 clicks child index 2.
	 */
	private static void episode(View popup, int n) {
		((ViewGroup) popup.findViewById(R.id.ll_ranglist_epis)).getChildAt(n - 1).performClick();
	}

	@Test
	public void todaysPickShowsTheNewestMovieAndPlaysOnTheTvOrThePhone() throws Exception {
		MovieGuidActivity guide = guide(HomeActivityTest.home());
		Activity pick = guide.getLocalActivityManager().getActivity("suggest");
		ImageView poster = (ImageView) pick.findViewById(R.id.vv_player);
		// Waits until the downloaded poster is set with the expected intrinsic width before the
		// page's texts are compared.
		assertTrue(Screens.await(() -> poster.getDrawable() != null && poster.getDrawable().getIntrinsicWidth() == 60, 5000));
		assertEquals("远 | 山的回声 | 108 | 林远 | 陈默 苏青", Screens.texts(pick));

		long now = SystemClock.uptimeMillis();
		// A touch down on the poster opens the popup that chooses between playing on the TV and on
		// the phone.
		poster.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		View where = shadowOf(Screens.app()).getLatestPopupWindow().getContentView();
		HomeActivityTest.sends(() -> where.findViewById(R.id.mguid_suggest_play_tv).performClick(), "TCP", MEDIA + "101_1.mp4");
		// The TV log must record the fetch of that file followed by a number; (?s) lets .* run
		// across line breaks.
		assertTrue(Screens.awaitLog("tv.log", "FETCH http://media.vod.example:81/101_1.mp4 ", 3000)
				.matches("(?s).* FETCH http://media\\.vod\\.example:81/101_1\\.mp4 \\d+\n.*"));

		click(where, R.id.mguid_suggest_play_phone);
		Intent player = shadowOf(Screens.app()).getNextStartedActivity();
		assertEquals("http://media.vod.example:81/101_1.mp4", player.getDataString());
		assertEquals("video/*", player.getType());
	}

	@Test
	public void theRankingShowsTheTopFiveAndItsPopupAddsAndPlaysTheChosenEpisode() throws Exception {
		MovieGuidActivity guide = guide(HomeActivityTest.home());
		guide.findViewById(R.id.iv_ranglist).performClick();
		ListView top = list(guide, "ranglist", R.id.mguid_ranglist_listview, 5);
		assertEquals("长河落日 更新至第36集|城南旧事录 更新至第24集|青春不散场 更新至第12集|追光者 更新至第18集|小镇医生 更新至第8集|",
				rows(top, R.id.tv_movie_name, R.id.tv_movie_desc));
		// Each of the five rows shows its own rank badge drawable, in rank order.
		int[] badges = { R.drawable.mguid_ranglist_top1, R.drawable.mguid_ranglist_top2, R.drawable.mguid_ranglist_top3,
				R.drawable.mguid_ranglist_top4, R.drawable.mguid_ranglist_top5 };
		for (int i = 0; i < 5; i++) {
			View badge = top.getAdapter().getView(i, null, top).findViewById(R.id.iv_mguid_ranglist_toprang);
			assertEquals(badges[i], shadowOf(badge.getBackground()).getCreatedFromResId());
		}

		View popup = tap(top, 0);
		// The first title's popup holds one button per episode: 36, matching its "更新至第36集".
		assertEquals(36, ((ViewGroup) popup.findViewById(R.id.ll_ranglist_epis)).getChildCount());
		click(popup, R.id.mguid_ranglist_ibt_add);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// The first add appends the title to HomeActivity.mPlayList; adding the same title a
		// second time shows "已添加列表" instead.
		assertEquals("长河落日", HomeActivity.mPlayList.get(HomeActivity.mPlayList.size() - 1).getName());
		click(popup, R.id.mguid_ranglist_ibt_add);
		assertEquals("已添加列表", ShadowToast.getTextOfLatestToast());
		episode(popup, 3);
		plays(popup, "203_3.mp4");
	}

	@Test
	public void theCategoriesCountTheirTitlesAndListThemTenAtATime() throws Exception {
		MovieGuidActivity guide = guide(HomeActivityTest.home());
		guide.findViewById(R.id.iv_class).performClick();
		ListView types = list(guide, "ranglist", R.id.mguid_classify_listview, 4);
		assertEquals("电影 共有12部|电视剧 共有6部|动漫 共有1部|综艺 共有1部|",
				rows(types, R.id.tv_classify_movie_name, R.id.tv_classify_movie_desc));

		// Tapping a category starts loading its titles; meanwhile the list ends with a loading row
		// that must not be clickable.
		types.performItemClick(types.getChildAt(0), 0, 0);
		ListView loading = (ListView) guide.getLocalActivityManager().getActivity("ranglist").findViewById(R.id.mguid_classify_listview);
		assertFalse("a tap on the loading row opens no title", loading.getAdapter().isEnabled(loading.getCount() - 1));
		ListView movies = list(guide, "ranglist", R.id.mguid_classify_listview, 10);
		// The first page holds 10 titles, counted without the footer.
		assertEquals(10, movies.getAdapter().getCount() - movies.getFooterViewsCount());
		assertTrue(rows(movies, R.id.tv_classify_movie_name, R.id.tv_classify_movie_desc)
				.startsWith("远山的回声 陈默 苏青|长街夜雨 韩松 白露 程一鸣 赵小...|山海之间 马骁 林夕|"));
		// Selecting row 9, the last one loaded, requests the next page with s=2 and c=10, which
		// brings the count to 12. Selecting row 11, the end of the full list, must not request a
		// third page, and the 500 ms pause gives such a request time to show in the HTTP log.
		movies.setSelection(9);
		assertTrue(Screens.await(() -> movies.getAdapter().getCount() == 12, 5000));
		movies.setSelection(11);
		Screens.await(() -> false, 500);
		assertTrue(Screens.log("http.log").contains("/list.ashx?auth=YOUR_AUTH_KEY&s=2&c=10&type=1 "));
		assertFalse(Screens.log("http.log").contains("&s=3&c=10&type=1 "));

		// Row 10 is the eleventh title, which came with the second page.
		View popup = tap(movies, 10);
		plays(popup, "111_1.mp4");
	}

	@Test
	public void searchListsTheMatchesWithTheirScoresOrSaysThereAreNone() throws Exception {
		MovieGuidActivity guide = guide(HomeActivityTest.home());
		TextView keyword = (TextView) guide.findViewById(R.id.et_mguid_search);
		keyword.setText("林远");
		guide.findViewById(R.id.ibt_search).performClick();
		// Each match shows its score, or, for a series, its update state.
		ListView found = list(guide, "search", R.id.mguid_searchlist_listview, 1);
		assertEquals("星河彼岸 9.0分|远山的回声 8.6分|夜航船 8.3分|小镇医生 更新至第8集|",
				rows(found, R.id.tv_classify_movie_name, R.id.tv_classify_movie_desc));

		keyword.setText("方舟"); // two shows, one without its episode total, one with an empty state
		guide.findViewById(R.id.ibt_search).performClick();
		found = list(guide, "search", R.id.mguid_searchlist_listview, 2);
		assertEquals("海上晚会 5|海上音乐节 未知|", rows(found, R.id.tv_classify_movie_name, R.id.tv_classify_movie_desc));

		// searching again before the answer closes the first search's screen, and its dialog with it
		guide.findViewById(R.id.ibt_search).performClick();
		// The loading dialog of the repeated search, which the search started next must close.
		Dialog loading = ShadowDialog.getLatestDialog();
		keyword.setText("没有这部");
		// Enter in the guide starts a search just as the search button does.
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(loading.isShowing());
		assertTrue(Screens.await(() -> "未搜索到相关内容".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The keyword reaches the portal percent-encoded as UTF-8.
		assertTrue(Screens.log("http.log").contains("k=%E6%B2%A1%E6%9C%89%E8%BF%99%E9%83%A8 "));
	}

	@Test
	public void todaysPickSaysSoWhenThePortalGivesNoAnswerOrNoMovie() throws Exception {
		Screens.wifi();
		// The overlay replaces the portal's list answer, first with an empty body and then with an
		// empty list.
		Path overlay = Paths.get("target/lan/www/vod.150hi.com/list.api");
		Files.createDirectories(overlay.getParent());
		try {
			for (String answer : new String[] { "", "<list></list>" }) {
				Files.write(overlay, answer.getBytes(StandardCharsets.UTF_8));
				// Each answer gets a fresh today's-pick screen, which must close its loading
				// dialog and toast "下载失败" within 5 s.
				Screens.start(new Intent(Screens.app(), MovieGuidSuggestActivity.class));
				Dialog loading = ShadowDialog.getLatestDialog();
				assertTrue(answer, Screens.await(() -> !loading.isShowing() && "下载失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
			}
		} finally {
			Files.deleteIfExists(overlay);
		}
	}

	@Test
	public void thePlaylistPlaysAndRemovesAndSurvivesLeavingTheHub() throws Exception {
		HomeActivity home = HomeActivityTest.home();
		MovieGuidActivity guide = guide(home);
		guide.findViewById(R.id.iv_ranglist).performClick();
		// Adds the ranking's first title and then the first search result, so the playlist holds
		// two entries in the order they were added.
		click(tap(list(guide, "ranglist", R.id.mguid_ranglist_listview, 5), 0), R.id.mguid_ranglist_ibt_add);
		((TextView) guide.findViewById(R.id.et_mguid_search)).setText("夜航船");
		guide.findViewById(R.id.ibt_search).performClick();
		click(tap(list(guide, "search", R.id.mguid_searchlist_listview, 1), 0), R.id.mguid_ranglist_ibt_add);

		guide.findViewById(R.id.iv_playlist).performClick();
		// The playlist page also runs under the "suggest" id.
		ListView saved = list(guide, "suggest", R.id.mguid_playlist_listview, 2);
		assertEquals("长河落日 更新至第36集|夜航船 8.3分|", rows(saved, R.id.tv_playlist_name, R.id.tv_playlist_desc));
		plays(tap(saved, 1), "105_1.mp4");
		// The popup's min button removes the entry, which leaves one.
		click(tap(saved, 1), R.id.mguid_ranglist_ibt_min);
		saved = list(guide, "suggest", R.id.mguid_playlist_listview, 1);
		assertEquals("长河落日 更新至第36集|", rows(saved, R.id.tv_playlist_name, R.id.tv_playlist_desc));

		// Backing out of the hub and confirming writes the playlist to playlist.dat on external
		// storage; the test waits until that file is non-empty.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File file = new File(Environment.getExternalStorageDirectory(), "playlist.dat");
		assertTrue(Screens.await(() -> file.length() > 0, 3000));

		// Clearing the static list and relaunching the hub makes it load the list back from the
		// file, so the remaining entry must come from storage.
		HomeActivity.mPlayList = null;
		HomeActivity.launch(home, Screens.app().mTVDeviceList);
		guide = guide((HomeActivity) Screens.next(3000));
		Screens.await(() -> HomeActivity.mPlayList != null, 3000);
		guide.findViewById(R.id.iv_playlist).performClick();
		saved = list(guide, "suggest", R.id.mguid_playlist_listview, 1);
		assertEquals("长河落日 更新至第36集|", rows(saved, R.id.tv_playlist_name, R.id.tv_playlist_desc));
		View popup = tap(saved, 0);
		episode(popup, 5);
		plays(popup, "203_5.mp4");
	}
}
