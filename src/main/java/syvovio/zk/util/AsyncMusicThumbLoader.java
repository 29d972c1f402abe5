/*
 * Loads the embedded cover picture of a media file off the main thread. loadDrawable returns a
 * cached bitmap at once while its soft reference is still alive. Otherwise it returns null,
 * decodes on a new thread through loadImageFromUrl, caches the result under the same path and
 * hands it to the callback through a Handler.
 */
package syvovio.zk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取music的缩略图.
 */
public class AsyncMusicThumbLoader {

	/**
	 * 软引用--避免图片占用太多的内存.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache;

	
	/**
	 * 异步读入图片的接口.
	 */
	public interface MusicCallback {

		public abstract void imageLoaded(Bitmap imageDrawable, String imageUrl);
	}

	public AsyncMusicThumbLoader() {
		imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	}

	/**
	 * 异步读入图片.
	 * 
	 * @param imageUrl
	 *            imageUrl.
	 * @param thumbCallback
	 *            the thumbCallback.
	 * @return Bitmap.
	 */
	public Bitmap loadDrawable(final String imageUrl,
			final MusicCallback thumbCallback) {
		// A cleared soft reference falls through to a reload, the same as a missing key.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			Bitmap drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}

		// The Handler binds to the calling thread's Looper, so loadDrawable must be called from a
		// Looper thread such as the UI thread, and imageLoaded runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				thumbCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};

		new Thread() {
			
			public void run() {
				Bitmap drawable = loadImageFromUrl(imageUrl);
				// A null result is cached and delivered too, so a later call for that path sees a
				// cleared reference and starts a new load.
				imageCache.put(imageUrl, new SoftReference<Bitmap>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);

			}
		}.start();
		return null;
	}

	/**
	 * 调用系统的方法获取图片.
	 * 
	 * @param url
	 *            url
	 * @return Bitmap
	 */
	public static Bitmap loadImageFromUrl(final String url) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {

			// API 10 and later read the embedded picture. Older versions, missing art or any
			// error leave bitmap null.
			if(Build.VERSION.SDK_INT > 9){ 
			retriever.setDataSource(url);
			byte[] data = retriever.getEmbeddedPicture();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			
			}

		} catch (IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} catch (NoSuchMethodError e){
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
			}
		}
		return bitmap;

	}
}
