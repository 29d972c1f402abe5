/*
 * Tests the start-up ad fetch. Opening the control screen makes the app read adinfo.txt, save the
 * image under the data dir's ad folder, and record ad_code and ad_name in the CHZK_ad preferences.
 * Requests are observed through the text of http.log appended after an offset taken at the start
 * of each test. The first test breaks the image once and checks that nothing is recorded and that
 * it is fetched again. The second checks that a recorded code stops a repeat image download.
 */
package syvovio.zk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.activity.main;

/** The start-up ad (stand-in: stubs/www/open.vendor.example/chzk/androidapk/ad/: adinfo.txt "1 ad.png", ad.png 480*80). */
@RunWith(RobolectricTestRunner.class)
public class GetAdFileTest {

	/**
	 * The -1 limit keeps trailing empty pieces, so the count is right even at the end of the text.
	 * For example, "a/x b/x" split on "/x" gives three pieces, so the count is 2. quote makes part
	 * literal.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void anAdThatFailsToDownloadIsNotRecordedAndIsFetchedAtTheNextStart() throws Exception {
		Path overlay = Paths.get("target/lan/www/open.vendor.example/chzk/androidapk/ad/ad.png");
		Files.createDirectories(overlay.getParent());
		// Log length now, so requests from earlier tests are ignored.
		final int before = Screens.log("http.log").length();
		final SharedPreferences ad = Screens.app().getSharedPreferences("CHZK_ad", Context.MODE_PRIVATE);
		try {
			Files.write(overlay, new byte[0]); // the server gives no answer
			Screens.control();
			assertTrue(Screens.await(() -> httpLogSince(before).contains("/ad/ad.png HTTP/1.1\" 404"), 5000));
			// A condition that is never true just lets 500 ms pass, giving the app time to store
			// anything after the failure.
			Screens.await(() -> false, 500);
			// 0 is getInt's default, meaning no code was stored.
			assertEquals(0, ad.getInt("ad_code", 0));
		} finally {
			Files.deleteIfExists(overlay);
		}
		Screens.start(new Intent(Screens.app(), main.class));
		Screens.next(5000);
		assertTrue(Screens.await(() -> ad.getInt("ad_code", 0) == 1, 5000));
		// Two image requests: the failed one and the retry.
		assertEquals(2, count(httpLogSince(before), "/ad/ad.png"));
	}

	/**
	 * An unreadable log gives "", so the await conditions simply stay false.
	 */
	private static String httpLogSince(int before) {
		try {
			return Screens.log("http.log").substring(before);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	public void aNewerAdIsKeptAndShownAtTheNextStartAndNotFetchedAgain() throws Exception {
		int before = Screens.log("http.log").length();
		Screens.control();
		final SharedPreferences ad = Screens.app().getSharedPreferences("CHZK_ad", Context.MODE_PRIVATE);
		assertTrue(Screens.await(() -> ad.getInt("ad_code", 0) == 1, 5000));
		assertEquals("ad.png", ad.getString("ad_name", null));
		assertEquals(new File("stubs/www/open.vendor.example/chzk/androidapk/ad/ad.png").length(),
				new File(Screens.app().getApplicationInfo().dataDir, "ad/ad.png").length());

		Screens.start(new Intent(Screens.app(), main.class));
		Activity search = Screens.next(5000);
		// An intrinsic height of 80 matches the 80-pixel-high image, so the saved file was shown.
		assertEquals(80, ((ImageView) search.findViewById(R.id.ad)).getDrawable().getIntrinsicHeight());
		// the same ad code: adinfo.txt is read again, the image is not
		assertTrue(Screens.await(() -> {
			try {
				return count(Screens.log("http.log").substring(before), "/ad/adinfo.txt") == 2;
			} catch (java.io.IOException e) {
				return false;
			}
		}, 5000));
		Screens.await(() -> false, 500);
		// After the extra wait, a second image request would have shown up; only one came.
		assertEquals(1, count(Screens.log("http.log").substring(before), "/ad/ad.png"));
	}
}
