/*
 * Checks that the settings entry list shows "在线影视" when the served switch file holds 1, and leaves
 * it out when an overlay file holds 0.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syvovio.zk.Screens;

/** The online-movie switch main reads (stubs/www/open.tv-portal.example/.../huanmovie.txt "1"), with the TV .2 (CH_ANDROID4.0). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void switchOnShowsTheOnlineMovieEntry() throws Exception {
		assertTrue(SetActivityTest.entries(Screens.control()).contains("在线影视"));
	}

	@Test
	public void switchOffLeavesItOut() throws Exception {
		// The overlay under target/lan/www overrides the default switch for this test only;
		// finally removes it even when the assertion fails, so later tests see the default again.
		Path overlay = Paths.get("target/lan/www/open.tv-portal.example/remote/androidapk/set/huanmovie.txt");
		Files.createDirectories(overlay.getParent());
		try {
			Files.write(overlay, "0\n".getBytes());
			assertFalse(SetActivityTest.entries(Screens.control()).contains("在线影视"));
		} finally {
			Files.deleteIfExists(overlay);
		}
	}
}
