/*
 * Loads network images as Drawables, with a per-instance cache of soft references keyed by URL.
 * loadDrawable answers from the cache while the referent is alive. Otherwise it starts a new
 * thread that calls loadImageFromUrl and posts the result to a main-looper Handler, which caches
 * it and then calls the ImageCallback.
 */
package syvovio.zk.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步下载网络图片（海报、台标、广告）.
 */
public class AsyncImageLoader {

	/**
	 * 软引用--避免图片占用太多的内存. Only the main thread touches it.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache;

	/**
	 * 异步读入图片的接口. imageUrl is the url that was asked for.
	 */
	public interface ImageCallback {

		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public AsyncImageLoader() {
		imageCache = new HashMap<String, SoftReference<Drawable>>();
	}

	/**
	 * Returns the cached image, or null; then the image is downloaded on a worker thread and
	 * handed to the callback on the main thread (null if the download failed).
	 */
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			// A key can be present after the garbage collector cleared its referent; get() then
			// gives null and the image is fetched again.
			Drawable drawable = imageCache.get(imageUrl).get();
			if (drawable != null) {
				return drawable;
			}
		}

		// Bound to the main looper, so handleMessage runs on the main thread whichever thread
		// sends the message.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// The cache is filled before the callback runs, so a loadDrawable call made inside
				// the callback already finds a loaded image.
				imageCache.put(imageUrl, new SoftReference<Drawable>((Drawable) message.obj));
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};

		new Thread() {

			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				// The message's obj carries the Drawable, or null when loadImageFromUrl failed;
				// what is 0 and is never read.
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();
		return null;
	}

	public static Drawable loadImageFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				// The stream is closed in the finally whether decoding succeeds or throws. Any
				// exception from opening, decoding or closing makes the method return null.
				return Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
