/*
 * Tests the home hub screen opened after the normal start has searched and connected. home brings
 * it up with the application's TV list, started reads which activity a click launched, and dialog
 * waits for an AlertDialog with a given text. The tests cover the job buttons, the slider menu,
 * saving and reloading the playlist, switching TVs from the top bar, the manual, and the version
 * check against versionname.txt on the LAN's web server.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.api.Movie;
import syvovio.zk.device.Device;

/** The other version's home hub, started with the TVs the program's own search found (TV stand-in). */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * When this file is absent the start-up check offers 5.30, as the start-up version test
	 * expects. Tests that write it have it deleted in tearDown.
	 */
	private static final Path VERSION = Paths.get("target/lan/www/apps.example/chzk/androidapk/versionname.txt");

	/**
	 * The program's start (search, connect), then the home hub with the TVs found. The program's control
	 * screen lets go of the mouse port, as its exit does: the other version's mouse page binds it.
	 */
	static HomeActivity home() throws Exception {
		Activity control = Screens.control();
		Screens.app().mUDPClient.close();
		// The hub gets the TV list that the search stored in the application.
		HomeActivity.launch(control, Screens.app().mTVDeviceList);
		return (HomeActivity) Screens.next(3000);
	}

	/** Leaves the screens and the mouse port of the program's own control screen free. */
	static void leave() {
		Screens.destroyAll();
		if (Screens.app().mUDPClient != null) {
			Screens.app().mUDPClient.close();
		}
	}

	/** Runs the action and waits until the TV stand-in logs one more line of this message on this channel. */
	static <T> T sends(Callable<T> action, String channel, String message) throws Exception {
		// Matched as a whole line: leading space, channel, space, message and newline, so a longer
		// message with the same start does not count.
		String line = " " + channel + " " + message + "\n";
		// split with limit -1 keeps trailing empty pieces, so pieces = occurrences + 1; a log
		// holding the line twice splits into 3. Pattern.quote makes the line literal.
		int before = Screens.log("tv.log").split(Pattern.quote(line), -1).length;
		T result = action.call();
		// Passes only when the count rises after the action; the message serves as the failure
		// text.
		assertTrue(message, Screens.await(() -> {
			try {
				return Screens.log("tv.log").split(Pattern.quote(line), -1).length > before;
			} catch (IOException e) {
				return false;
			}
		}, 3000));
		return result;
	}

	private String mAnswer;

	@After
	public void tearDown() throws Exception {
		leave();
		Files.deleteIfExists(VERSION);
		// Only the top-bar test sets mAnswer, so only then is the second TV's field restored.
		if (mAnswer != null) {
			Screens.setTv("10.251.77.4", 1, mAnswer);
		}
	}

	private static String started() {
		// Takes the intent off the queue, so each call sees the next start. The short class name
		// is relative to the package, as in .activity.ControlActivity, and null means nothing was
		// launched.
		Intent intent = shadowOf(Screens.app()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	private static AlertDialog dialog(String text) throws Exception {
		// The dialog is matched by its message, not just taken as the latest one.
		Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text), 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Asserted again after the wait, with the message as failure text, because await returns
		// false on timeout instead of failing.
		assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains(text));
		return dialog;
	}

	private static ListView laidOut(ListView list) {
		list.measure(0, 0);
		// Laid out 210 wide and 800 tall, which lets all eight slider rows become children.
		list.layout(0, 0, 210, 800);
		return list;
	}

	@Test
	public void theHubShowsTheTvAndItsButtonsOpenTheJobs() throws Exception {
		HomeActivity home = home();
		assertEquals("客厅电视", ((TextView) home.findViewById(R.id.navigate_spinner)).getText().toString());
		home.findViewById(R.id.ibt_control).performClick();
		assertEquals(".activity.ControlActivity", started());
		// The remote and keyboard buttons open the same control screen and differ only in which of
		// its static toggles is checked.
		assertTrue(ControlActivity.iv_remote.isChecked());
		home.findViewById(R.id.ibt_keyboard).performClick();
		assertEquals(".activity.ControlActivity", started());
		assertTrue(ControlActivity.iv_keyboard.isChecked());
		home.findViewById(R.id.ibt_movieguid).performClick();
		assertEquals(".activity.MovieGuidActivity", started());
		home.findViewById(R.id.ibt_game).performClick();
		assertEquals(".activity.GameActivity", started());
		home.findViewById(R.id.ibt_resourceShare).performClick();
		assertEquals(".activity.ResourceShareActivity", started());
		home.findViewById(R.id.ibt_app).performClick();
		// The app button starts nothing and shows the coming-soon toast.
		assertEquals("敬请期待。。。", ShadowToast.getTextOfLatestToast());

		// With isConnected false the control button only shows a toast, and started confirms
		// nothing was launched.
		Screens.app().isConnected = false;
		home.findViewById(R.id.ibt_control).performClick();
		assertEquals("请先连接电视", ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void theSliderListsTheJobsAndOpensEach() throws Exception {
		HomeActivity home = home();
		View slider = home.findViewById(R.id.global_slidder);
		home.findViewById(R.id.navigate_banner_slidingdraw).performClick();
		assertEquals(View.VISIBLE, slider.getVisibility());
		ListView rows = laidOut((ListView) home.findViewById(R.id.sliderpannel_listview));
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			texts.append(((TextView) rows.getChildAt(i).findViewById(R.id.tv_slider)).getText()).append(' ');
		}
		assertEquals("遥控 影视导视 游戏 资源共享 应用 添加应用 检查更新 使用说明 ", texts.toString());
		String[] opens = { ".activity.ControlActivity", ".activity.MovieGuidActivity", ".activity.GameActivity",
				".activity.ResourceShareActivity", null, null, null, ".activity.ManualActivity" };
		for (int i = 0; i < opens.length; i++) {
			rows.performItemClick(rows.getChildAt(i), i, i);
			assertEquals(opens[i], started());
		}
		// After all eight clicks, the coming-soon toast from the app rows is still the latest
		// toast.
		assertEquals("敬请期待。。。", ShadowToast.getTextOfLatestToast());

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back while the slider is open hides it instead of leaving the screen.
		assertEquals(View.INVISIBLE, slider.getVisibility());
		assertFalse(home.isFinishing());
	}

	@Test
	public void backAsksThenSavesThePlaylistThatTheNextStartReads() throws Exception {
		// mPlayList is static and outlives screens; setting it to null lets the wait tell when the
		// hub has loaded its list.
		HomeActivity.mPlayList = null;
		HomeActivity home = home();
		Screens.await(() -> HomeActivity.mPlayList != null, 2000);
		Movie movie = new Movie();
		movie.setSource("ranglist");
		movie.setName("星际旅行");
		movie.setType("video");
		movie.setUrl("http://vod.example/detail.ashx?vid=7");
		movie.setDesc("更新至第3集");
		movie.setTotalEpis(3);
		HomeActivity.mPlayList.add(movie);

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back asks first, and only the positive button finishes the hub, which then writes
		// playlist.dat to external storage.
		dialog("确定退出?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.await(home::isFinishing, 2000));
		File saved = new File(Environment.getExternalStorageDirectory(), "playlist.dat");
		assertTrue(Screens.await(() -> saved.length() > 0, 3000));

		// Cleared again, so the new hub can get the movie only by reading the saved file.
		HomeActivity.mPlayList = null;
		HomeActivity.launch(home, Screens.app().mTVDeviceList);
		Screens.next(3000);
		assertTrue(Screens.await(() -> HomeActivity.mPlayList != null && HomeActivity.mPlayList.size() == 1, 3000));
		assertEquals("星际旅行", HomeActivity.mPlayList.get(0).getName());
		assertEquals("更新至第3集", HomeActivity.mPlayList.get(0).getDesc());
	}

	@Test
	public void theTopBarSwitchesTheTv() throws Exception {
		Activity control = Screens.control();
		// Makes the second TV answer and searches again, so the list holds both TVs; mAnswer lets
		// tearDown put the field back.
		mAnswer = Screens.setTv("10.251.77.4", 1, "1");
		Screens.app().autoSearch();
		for (Device d : Screens.app().mTVDeviceList) {
			// The search result is marked by hand: 1 for the TV now connected, 0 for the rest.
			d.mState = d.getDeviceIP().equals(Screens.app().currentIp) ? 1 : 0;
		}
		HomeActivity.launch(control, Screens.app().mTVDeviceList);
		HomeActivity home = (HomeActivity) Screens.next(3000);
		TextView title = (TextView) home.findViewById(R.id.navigate_spinner);
		assertEquals("客厅电视", title.getText().toString());

		title.performClick();
		PopupWindow drop = shadowOf(Screens.app()).getLatestPopupWindow();
		assertTrue(drop.isShowing());
		// The popup's list is the first child of its content view.
		ListView tvs = (ListView) ((android.view.ViewGroup) drop.getContentView()).getChildAt(0);
		ListAdapter rows = tvs.getAdapter();
		assertEquals(2, rows.getCount());
		// Row 1 is the second TV, built straight from the adapter.
		View bedroom = rows.getView(1, null, tvs);
		assertEquals("卧室电视", ((TextView) bedroom.findViewById(R.id.spinner_tv_icon)).getText().toString());
		ImageView icon = (ImageView) bedroom.findViewById(R.id.spinner_iv_icon);
		assertEquals(R.drawable.connect_tv_online, shadowOf(icon.getDrawable()).getCreatedFromResId());
		tvs.performItemClick(bedroom, 1, 1);

		assertEquals("卧室电视", title.getText().toString());
		assertEquals("卧室电视", HomeActivity.mCurrent.getDeviceName());
		assertTrue(Screens.await(() -> "10.251.77.4".equals(Screens.app().currentIp) && Screens.app().isConnected, 5000));
		assertTrue(Screens.awaitLog("tv.log", "10.251.77.4 CONNECT", 3000).contains("10.251.77.4 CONNECT"));
		// Switching TV resets myAppIconFlag to 0 and closes the drop-down.
		assertEquals(0, Screens.app().myAppIconFlag);
		assertFalse(drop.isShowing());
	}

	@Test
	public void theManualOpensFromTheMenu() throws Exception {
		HomeActivity home = home();
		// Opens the manual through the MENU_MANUAL options item instead of the slider.
		shadowOf(home).clickMenuItem(HomeActivity.MENU_MANUAL);
		Activity manual = Screens.next(3000);
		assertTrue(manual instanceof ManualActivity);
		String text = ((TextView) manual.findViewById(R.id.TextView01)).getText().toString();
		assertTrue(text, text.startsWith("一、操作使用说明：") && text.contains("滑动可出现遥控器第二和第三个界面"));
	}

	@Test
	public void onStartANewerVersionIsOfferedAndTheAdShows() throws Exception {
		HomeActivity home = home();
		// With no version file written, the start-up check offers 5.30 and the ad image loads.
		AlertDialog offer = dialog("发现新版本，请更新！\n新版本号：5.30");
		assertTrue(Screens.await(() -> ((ImageView) home.findViewById(R.id.adImg)).getDrawable() != null, 5000));

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting downloads ZK.apk from the web server. The file fails the check, a toast says
		// so, and no ZK.apk is left on external storage.
		assertTrue(Screens.await(() -> "更新文件校验失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(Screens.log("http.log").contains("/chzk/androidapk/ZK.apk"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ZK.apk").exists());
	}

	@Test
	public void fromTheSliderTheSameVersionIsTheLatest() throws Exception {
		Files.createDirectories(VERSION.getParent());
		// The line is the version name, a space, then the ad flag; the flag here is 0, and the ad
		// image stays empty.
		Files.write(VERSION, "5.21 0\n".getBytes(StandardCharsets.UTF_8));
		HomeActivity home = home();
		ListView rows = laidOut((ListView) home.findViewById(R.id.sliderpannel_listview));
		// Row 6 of the slider is check update.
		rows.performItemClick(rows.getChildAt(6), 6, 6);
		dialog("已经是最新版本! 版本号:5.21");
		assertNull(((ImageView) home.findViewById(R.id.adImg)).getDrawable());
		// The check stores the fetched version in the static onlineVersionName.
		assertNotNull(HomeActivity.onlineVersionName);

		// version names compare part by part: 5.21.1 and 5.100 are newer than 5.21
		for (String newer : new String[] { "5.21.1", "5.100" }) {
			// 5.21.1 is newer because it has one more part after equal ones. 5.100 is newer
			// because 100 > 21 as numbers, though as text 5.100 would sort before 5.21.
			Files.write(VERSION, (newer + " 0\n").getBytes(StandardCharsets.UTF_8));
			rows.performItemClick(rows.getChildAt(6), 6, 6);
			dialog("发现新版本，请更新！\n新版本号：" + newer);
		}
	}

	@Test
	public void aVersionFileWithoutTheAdFlagIsAFailedCheck() throws Exception {
		Files.createDirectories(VERSION.getParent());
		// The ad flag is missing, and the check reports failure with a toast.
		Files.write(VERSION, "5.30\n".getBytes(StandardCharsets.UTF_8));
		HomeActivity home = home();
		ListView rows = laidOut((ListView) home.findViewById(R.id.sliderpannel_listview));
		rows.performItemClick(rows.getChildAt(6), 6, 6);
		assertTrue(Screens.await(() -> "检查版本失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
