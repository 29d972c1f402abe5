/*
 * Loads a video frame chosen by MediaMetadataRetriever as a thumbnail, off the main thread.
 * loadDrawable returns a live cached bitmap directly. Otherwise it returns null, grabs the frame
 * on a new thread through loadImageFromUrl, caches it by path under a soft reference and passes it
 * to the callback through a Handler.
 */
package syvovio.zk.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取video的缩略图.
 */
public class AsyncVideoThumbLoader {

	/**
	 * 软引用--避免图片占用太多的内存.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache;

	/**
	 * 异步读入图片的接口.
	 */
	public interface ThumbCallback {

		public abstract void imageLoaded(Bitmap imageDrawable, String imageUrl);
	}

	public AsyncVideoThumbLoader() {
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
			final ThumbCallback thumbCallback) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			Bitmap drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}

		// The Handler is created on the calling thread, so that thread needs a Looper and is the
		// one that receives imageLoaded.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				thumbCallback.imageLoaded((Bitmap) message.obj, imageUrl);

			}
		};

		new Thread() {
			@Override
			public void run() {
				Bitmap drawable = loadImageFromUrl(imageUrl);
				// A null frame is cached as well, so the next call sees a cleared reference and
				// retries.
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
			// Any failure, and API level < 10, ends with bitmap left null.
			if(Build.VERSION.SDK_INT > 9){
				retriever.setDataSource(url);
				// 获取视频某帧
				bitmap = retriever.getFrameAtTime();
			}
		} catch (IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} catch (NoSuchMethodError e){
	    } finally {
			try {
				// Releasing in finally frees the retriever even when setDataSource fails; errors
				// from release are ignored.
				retriever.release();
			} catch (Exception ex) {
			}
		}
		return bitmap;
	}
}
