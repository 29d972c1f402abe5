/*
 * Serves phone files to the TV over plain HTTP. onCreate binds port 7676 and starts an accept
 * thread, and each connection gets its own thread running serve. onDestroy closes the server
 * socket, which makes the blocked accept throw and ends the accept thread. If binding fails, no
 * thread starts and nothing is served.
 */
package syvovio.zk.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The phone's file server for the TV: {@code GET /<absolute path>} on port 7676 answers the file's
 * bytes. The path may be %-encoded (photos) or raw (music, video); '+' stays a plus.
 */
public class MainService extends Service {
	public static final int PORT = 7676;
	private ServerSocket mServer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			mServer = new ServerSocket(PORT);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket s = mServer.accept();
						new Thread() {
							public void run() {
								serve(s);
							}
						}.start();
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void serve(Socket s) {
		try {
			// Only the request line is read; headers are ignored.
			String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
			OutputStream out = s.getOutputStream();
			File f = null;
			// Requiring " HTTP/" after index 3 keeps substring(4, …) valid. "GET /a%20b.jpg
			// HTTP/1.1" gives "/a b.jpg", while "GET HTTP/1.0" is rejected.
			if (line != null && line.startsWith("GET ") && line.lastIndexOf(" HTTP/") > 3) {
				f = new File(Uri.decode(line.substring(4, line.lastIndexOf(" HTTP/"))));
			}
			// Missing files and directories both get a 404.
			if (f == null || !f.isFile()) {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
			} else {
				// Content-Length tells the TV where the body ends, and the socket is closed after
				// the response either way.
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + f.length() + "\r\n\r\n").getBytes());
				InputStream in = new FileInputStream(f);
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;) {
					out.write(b, 0, n);
				}
				in.close();
			}
			out.flush();
		} catch (Exception e) {
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (mServer != null) {
				mServer.close();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
