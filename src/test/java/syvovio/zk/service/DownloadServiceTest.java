/*
 * Tests the update download under Robolectric. Each test picks the APK's source: either a local
 * HttpServer whose URL is written into DownloadService's private field serverUrl by reflection, or
 * the service's own default. It then runs the service until it stops itself and reads the text of
 * the notification it posted. The tests set matching signatures on the shadow PackageManager to
 * decide whether the service accepts the saved file and starts the installer. downloadStarted is
 * public so other tests can pick the DownloadService start out of the queue of started services.
 */
package syvovio.zk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import syvovio.zk.R;
import syvovio.zk.Screens;

/** The update offered on opening the control screen, downloaded from stubs/www/downloads.example/apk/ZK.apk. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * The path every test expects the service to save to. The tests compare its length, and the
	 * installer intent's data path, against it.
	 */
	private static File apk() {
		return new File(Environment.getExternalStorageDirectory(), "ZK.apk");
	}

	/** Runs the service the intent names until it stops itself; returns its notification's text. */
	private static String download(Intent intent) throws Exception {
		return download(intent, null);
	}

	/** As above, fetching ZK.apk from url (a server of the test) when not null. */
	private static String download(Intent intent, String url) throws Exception {
		// Only create() is called below, never a start command, so the download must begin from
		// onCreate. The field therefore has to be written on the built but not yet created
		// instance.
		ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent);
		if (url != null) {
			// getDeclaredField sees only fields declared on DownloadService itself. If the field
			// is renamed, it throws NoSuchFieldException and the test fails.
			Field serverUrl = DownloadService.class.getDeclaredField("serverUrl");
			serverUrl.setAccessible(true);
			serverUrl.set(controller.get(), url);
		}
		DownloadService service = controller.create().get();
		assertTrue(Screens.await(() -> shadowOf(service).isStoppedBySelf(), 8000));
		NotificationManager nm = (NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0: the service must post its notification under that id, or this gives null and the
		// next lines throw.
		Notification n = shadowOf(nm).getNotification(0);
		FrameLayout parent = new FrameLayout(Screens.app());
		// contentView is a RemoteViews. apply inflates it under a throwaway parent so the TextView
		// R.id.text can be read, which needs the notification to use a custom content view.
		return ((TextView) n.contentView.apply(Screens.app(), parent).findViewById(R.id.text)).getText().toString();
	}

	/** The DownloadService start among the services started so far (MainService starts with the control screen). */
	public static Intent downloadStarted() {
		// Runs tasks posted to the main looper, so a start requested from such a task is recorded
		// before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// getNextStartedService removes each intent it returns, so other services are skipped for
		// good. The loop has an empty body because the condition does the work. If no
		// DownloadService start is queued, started ends null and the assertion fails.
		while ((started = shadowOf(Screens.app()).getNextStartedService()) != null
				&& !started.getComponent().getClassName().equals(DownloadService.class.getName())) {
		}
		assertNotNull(started);
		return started;
	}

	/** A server on 127.0.0.1 that answers ZK.apk with the stand-in's file: declaring length (no length if -1), sending sent bytes. */
	private static HttpServer serve(final long length, final int sent) throws Exception {
		final byte[] body = Files.readAllBytes(new File("stubs/www/downloads.example/apk/ZK.apk").toPath());
		// Port 0 lets the system choose a free port, which url() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" answers every path with the same body, whatever path the service asks
		// for.
		server.createContext("/", exchange -> {
			// With this JDK server, a length of 0 sends the body chunked with no Content-Length. A
			// positive length declares that many bytes even when fewer are written, so the client
			// sees a short body.
			exchange.sendResponseHeaders(200, length < 0 ? 0 : length);
			try (OutputStream out = exchange.getResponseBody()) {
				// sent must not exceed the file's size, or write throws.
				out.write(body, 0, sent);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void anApkSentWithoutALengthIsComplete() throws Exception {
		// The cast to int assumes the file is under 2 GB.
		int size = (int) new File("stubs/www/downloads.example/apk/ZK.apk").length();
		// The same array goes to the app's own package info and to the archive info, so the
		// service's signature comparison matches.
		Signature[] own = {new Signature("3082010a")};
		shadowOf(Screens.app().getPackageManager()).getInternalMutablePackageInfo(Screens.app().getPackageName()).signatures = own;
		PackageInfo archive = new PackageInfo();
		archive.signatures = own;
		// The archive info is keyed by this exact path, so it only answers for a file saved where
		// apk() points.
		shadowOf(Screens.app().getPackageManager()).setPackageArchiveInfo(apk().getPath(), archive);
		// -1 sends the whole file with no length: the service must treat end of stream as
		// completion.
		HttpServer server = serve(-1, size);
		try {
			assertEquals("下载完成", download(new Intent(Screens.app(), DownloadService.class), url(server)));
		} finally {
			// Stopped in finally, with no delay, so the port is freed even when an assertion
			// fails.
			server.stop(0);
		}
		assertEquals(size, apk().length());
	}

	@Test
	public void aDroppedOrUnsavableDownloadIsReportedAsFailed() throws Exception {
		int size = (int) new File("stubs/www/downloads.example/apk/ZK.apk").length();
		// Declares the full size but sends half, e.g. 1000 declared and 500 sent, so the
		// connection ends early.
		HttpServer server = serve(size, size / 2);
		try {
			assertEquals("下载失败", download(new Intent(Screens.app(), DownloadService.class), url(server)));
		} finally {
			server.stop(0);
		}
		Path overlay = Paths.get("target/lan/www/downloads.example/apk/ZK.apk");
		Files.createDirectories(overlay.getParent());
		try {
			Files.write(overlay, new byte[0]); // the server gives no answer
			// No URL is given, so the service uses its default serverUrl.
			assertEquals("下载失败", download(new Intent(Screens.app(), DownloadService.class)));
		} finally {
			Files.deleteIfExists(overlay);
		}
		// a folder where the file goes: it cannot be written
		assertTrue(apk().delete() && apk().mkdir());
		// delete() must return true, so an earlier attempt in this test has to have left a file at
		// that path. The directory then blocks writing.
		assertEquals("下载失败", download(new Intent(Screens.app(), DownloadService.class)));
	}

	@Test
	public void controlScreenOffersTheUpdateAndAForeignApkIsRefused() throws Exception {
		Screens.control();
		assertTrue(Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，最新版本：5.30", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent started = downloadStarted();
		// the stand-in's ZK.apk is no APK signed like the app: downloaded whole, then refused
		assertEquals("下载失败", download(started));
		// The refused file stays on disk at full length; only the installer step is skipped.
		assertEquals(new File("stubs/www/downloads.example/apk/ZK.apk").length(), apk().length());
		// No activity was started, so the installer was never opened.
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
	}

	@Test
	public void anApkSignedLikeTheAppGoesToTheInstaller() throws Exception {
		Signature[] own = {new Signature("3082010a")};
		shadowOf(Screens.app().getPackageManager()).getInternalMutablePackageInfo(Screens.app().getPackageName()).signatures = own;
		PackageInfo archive = new PackageInfo();
		archive.signatures = own;
		shadowOf(Screens.app().getPackageManager()).setPackageArchiveInfo(apk().getPath(), archive);
		// No URL is given: the default source is used, and only the signature setup differs from
		// the refusal case.
		assertEquals("下载完成", download(new Intent(Screens.app(), DownloadService.class)));
		Intent installer = shadowOf(Screens.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk().getPath(), installer.getData().getPath());
	}
}
