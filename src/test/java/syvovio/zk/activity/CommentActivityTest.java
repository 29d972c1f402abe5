/*
 * Tests the comment screen reached through the control screen's comment button, against the
 * comment files the LAN's FTP server serves. The first test reads the newest page, loads the older
 * one and posts a comment, restoring the newest file afterwards. The second checks the messages
 * for blank input and for no network.
 */
package syvovio.zk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.api.Comment;

/** Comments from the title bar; the FTP stand-in (stubs/FtpStandIn.java) serves /comment/1.txt (19 lines) and 2.txt (3, the newest). */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
	private static final Path NEWEST = Paths.get("target/lan/ftp/comment/2.txt");

	private static Activity comments() throws Exception {
		Screens.control().findViewById(R.id.comment).performClick();
		Activity comments = Screens.next(5000);
		assertTrue(comments instanceof CommentActivity);
		return comments;
	}

	private static String line(ListAdapter list, int i) {
		// Formats an item as name, two spaces and text, the same form a line takes in the comment
		// file.
		Comment c = (Comment) list.getItem(i);
		return c.getName() + "  " + c.getInfo();
	}

	@Test
	public void listsTheNewestPageThenTheOlderOneAndPostsAComment() throws Exception {
		// Posting appends to the newest file, so its bytes are kept here and written back in
		// finally for later tests and runs.
		byte[] seed = Files.readAllBytes(NEWEST);
		try {
			Activity screen = comments();
			final ListView list = (ListView) screen.findViewById(R.id.listview);
			final View more = screen.findViewById(R.id.more);
			// The list counts as loaded once its adapter exists and the more button shows, which
			// means an older page is left to load.
			assertTrue(Screens.await(() -> list.getAdapter() != null && more.getVisibility() == View.VISIBLE, 5000));
			assertEquals(3, list.getAdapter().getCount());
			// The newest page is listed newest first, so the file's last line is item 0.
			assertEquals("用户0211021131241393  分享照片方便", line(list.getAdapter(), 0)); // the file's last line first
			more.performClick();
			// The newest page's 3 lines plus the older page's 19 give 22, and the older page's
			// first line ends the list.
			assertTrue(Screens.await(() -> list.getAdapter().getCount() == 22, 5000));
			assertEquals("用户0211021131241300  很好用", line(list.getAdapter(), 21));
			// Once the oldest page is loaded nothing is left, so the button hides.
			assertEquals(View.GONE, more.getVisibility());

			((EditText) screen.findViewById(R.id.edit)).setText("好用");
			screen.findViewById(R.id.ok).performClick();
			// Posting reloads only the newest page: its 3 lines plus the new one give 4, dropping
			// the older page's 19.
			assertTrue(Screens.await(() -> list.getAdapter().getCount() == 4, 5000));
			assertEquals("用户010111212313414515  好用", line(list.getAdapter(), 0));
			// The comment reaches the server's file as one CRLF-ended line.
			assertTrue(new String(Files.readAllBytes(NEWEST), StandardCharsets.UTF_8).endsWith("用户010111212313414515  好用\r\n"));
			assertEquals("", ((EditText) screen.findViewById(R.id.edit)).getText().toString());
		} finally {
			Files.write(NEWEST, seed);
		}
	}

	@Test
	public void emptyTextAndNoNetworkShowTheirMessages() throws Exception {
		Activity screen = comments();
		((EditText) screen.findViewById(R.id.edit)).setText("  ");
		// Two spaces count as empty, so the text is trimmed before the check.
		screen.findViewById(R.id.ok).performClick();
		assertEquals("内容为空", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) Screens.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a new comment screen shows the no-network toast and hides its
		// loading view instead of fetching.
		shadowOf(cm).setActiveNetworkInfo(null);
		CommentActivity.launch(screen);
		Activity offline = Screens.next(5000);
		assertTrue(Screens.await(() -> "网络未连接，请检查网络".equals(ShadowToast.getTextOfLatestToast()), 2000));
		assertEquals(View.GONE, offline.findViewById(R.id.loading).getVisibility());
	}
}
