package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.SyvovioApplication;
import syvovio.zk.service.DownloadServiceTest;

/** Settings from the bottom bar: the switches, help and the update check (stand-in: stubs/www/updates.example). */
@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {

	/** The texts of the bottom bar's entries. */
	static List<Object> entries(Activity screen) {
		GridView grid = (GridView) screen.findViewById(R.id.mGridView);
		List<Object> texts = new ArrayList<Object>();
		// Each grid item is a Map, and its "ItemText" value is the entry's label.
		for (int i = 0; i < grid.getCount(); i++) texts.add(((Map<?, ?>) grid.getItemAtPosition(i)).get("ItemText"));
		return texts;
	}

	static Activity settings() throws Exception {
		Activity control = Screens.control();
		// The entry is found by its label, so the test does not depend on the grid's order.
		int i = entries(control).indexOf("设置");
		((GridView) control.findViewById(R.id.mGridView)).performItemClick(null, i, i);
		Activity set = Screens.next(5000);
		assertTrue(set instanceof SetActivity);
		return set;
	}

	private static int icon(Activity screen, int id) {
		// Icons are compared by the resource id their drawable was created from.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Clicks "check for update" and returns the dialog that answers it (not the progress dialog). */
	private static AlertDialog check(Activity set) throws Exception {
		// The dialog showing before the click is remembered, so an older dialog is never taken as
		// the answer.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		set.findViewById(R.id.updata).performClick();
		Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void switchesChangeTheirIconsAndTheNextStartReadsThemBack() throws Exception {
		Activity set = settings();
		assertTrue(Screens.texts(set), Screens.texts(set).contains("当前版本：5.21"));
		int[] ids = {R.id.info, R.id.tone, R.id.vibrator};
		// info and vibrator start closed and tone starts open, and each click flips the icon to
		// the other state.
		int[] before = {R.drawable.set_info_close, R.drawable.set_info_open, R.drawable.set_info_close};
		for (int i = 0; i < 3; i++) {
			assertEquals(before[i], icon(set, ids[i]));
			set.findViewById(ids[i]).performClick();
			assertEquals(before[i] == R.drawable.set_info_open ? R.drawable.set_info_close : R.drawable.set_info_open, icon(set, ids[i]));
		}
		// the next start of the app: fresh defaults, then main loads CHZK_base
		SyvovioApplication app = Screens.app();
		// The fields are set opposite to what was just saved, so the values asserted below can
		// only come from main reading CHZK_base back.
		app.isInfo = false;
		app.bTone = true;
		app.bVibrator = false;
		Screens.start(new Intent(app, main.class));
		assertTrue(app.isInfo);
		assertFalse(app.bTone);
		assertTrue(app.bVibrator);
	}

	@Test
	public void helpOpensTheHelpText() throws Exception {
		settings().findViewById(R.id.help).performClick();
		Activity help = Screens.next(5000);
		assertTrue(help instanceof HelpActivity);
		assertTrue(Screens.texts(help).startsWith("一、操作使用说明："));
	}

	@Test
	public void updateCheckOffersTheNewVersionOrSaysUpToDateOrFailed() throws Exception {
		Activity set = settings();
		AlertDialog offer = check(set);
		assertEquals("发现新版本，最新版本：5.30", shadowOf(offer).getMessage().toString());
		// Accepting the offer must start the download service.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DownloadServiceTest.downloadStarted();

		// Writing this file changes the version answer the update check receives.
		Path overlay = Paths.get("target/lan/www/updates.example/androidapk/versionname.txt");
		Files.createDirectories(overlay.getParent());
		try {
			// A version equal to the current 5.21 gets the "up to date" answer.
			Files.write(overlay, "5.21 521\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("已经是最新版本", shadowOf(check(set)).getMessage().toString());
			// no answer, then a version name without its code: each a failed check, not the last answer
			for (String answer : new String[] { "", "5.30\n" }) {
				// The toast is reset so a toast from the previous round cannot satisfy this
				// round's wait.
				ShadowToast.reset();
				Files.write(overlay, answer.getBytes(StandardCharsets.UTF_8));
				set.findViewById(R.id.updata).performClick();
				assertTrue(answer, Screens.await(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
			}
			ShadowToast.reset();
			Files.write(overlay, new byte[0]); // the server gives no answer, to a Settings screen opened again
			// A freshly launched Settings screen must report the failure too, not only the screen
			// already open.
			SetActivity.launch(set);
			Screens.next(5000).findViewById(R.id.updata).performClick();
			assertTrue(Screens.await(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			Files.deleteIfExists(overlay);
		}
	}
}
