/*
 * Checks that opening the control screen appends a device line to the statistics count file. The
 * test reads that file straight from disk, keeping its length before the screen opens.
 */
package syvovio.zk.util;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syvovio.zk.Screens;

/** Usage statistics: the FTP stand-in (stubs/FtpStandIn.java) keeps /statistics/count.txt in target/lan/ftp. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsInfoTest {
	private static final Path COUNT = Paths.get("target/lan/ftp/statistics/count.txt");

	private static String count() {
		try {
			// A missing file reads as "", so before is 0 and any later text counts as appended.
			return Files.exists(COUNT) ? new String(Files.readAllBytes(COUNT), StandardCharsets.UTF_8) : "";
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	public void openingTheControlScreenAppendsTheDeviceLine() throws Exception {
		final int before = count().length();
		Screens.control();
		assertTrue(Screens.await(() -> count().length() > before, 5000));
		String line = count().substring(before);
		// (an earlier test's control screen may append its line late, so more than one may have come)
		assertTrue(line, line.matches("(" + java.util.regex.Pattern.quote("DEVICE:" + Build.BRAND + "/" + Build.MODEL)
				+ "  MAC:0a:1b:2c:3d:4e:5f  DATE:\\d{4}-\\d\\d-\\d\\d/\\d\\d:\\d\\d:\\d\\d     \r\n)+"));
	}
}
