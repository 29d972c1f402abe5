/*
 * Fills in thumbnails for a range of adapter items in the background. doInBackground queues one
 * task per position, from startPosition to startPosition+length-1, on a three-thread
 * LoadThreadPool. Each task reads the file's EXIF orientation and stores it on the Image as a
 * degree string. It then loads the MediaStore micro thumbnail by id, rotates it if needed and sets
 * it on the Image, and publishes progress so the adapter refreshes on the UI thread. Thumbnails
 * are cached per loader instance, keyed by file id.
 */
package syvovio.zk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import syvovio.zk.adapter.SharePhotoAdapter;
import syvovio.zk.api.Image;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 异步获取缩略图.
 */
public class AsyncPhotoThumbLoader extends
		AsyncTask<List<Image>, Integer, Void> {
	/** 内存中的bitmap. */
	private Map<String, SoftReference<Bitmap>> imageCache;
	private SharePhotoAdapter adapter;
	private Context mContext;
	private int startPosition;
	private int length;
	private static final int THREAD_NUM = 3;
	/**
	 * Counts finished tasks and is sent as progress, though onProgressUpdate uses the call only as
	 * a refresh signal.
	 */
	private int count = 0;
	private LoadThreadPool loadThreadPool;
	private int newBitmapSize = 20 * 1024;
	
	
	public AsyncPhotoThumbLoader(Context context, SharePhotoAdapter adapter,
			int startPostion, int length) {
		this.adapter = adapter;
		this.startPosition = startPostion;
		this.length = length;
		this.mContext = context;
		imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		loadThreadPool = new LoadThreadPool(THREAD_NUM);
	}
	
	//获取bitmap的默认内存大小
	private void creatBitmapSize(){
		// Picks 40*1024 on API levels above 11 and 20*1024 otherwise.
		if (Build.VERSION.SDK_INT > 11){
			newBitmapSize = 40*1024;
		}else{
			newBitmapSize = 20*1024;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected Void doInBackground(List<Image>... params) {
		for (int i = startPosition; i < startPosition + length; i++) { 
			// Items come from the adapter, not from params, so the list passed to execute is not
			// read.
			loadThreadPool.execute(createTask(i, (Image)adapter.
					getItem(i)));
		}
		return null;
	}

	//创建线程
	private Runnable createTask(final int taskID, final Image image) {
		return new Runnable() {
			
			public void run() {
				// The orientation is stored first so that loadBmp can read it back from the Image.
				image.setOrient(readPictureDegree(image.getUrl()) + "");
				Bitmap thumpBitmap = loadBmp(image.getId(), image.getOrient());
				image.setThumb(thumpBitmap);
				count++;
				publishProgress(count);
			}
		};
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (!isCancelled()) {
			// Skipped after cancel; otherwise each finished thumbnail triggers a full list
			// refresh.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

	}
	
	//读取图片, 先查缓存
	private Bitmap loadBmp(String fileId, String orient) {
		if (imageCache.containsKey(fileId)) {
			SoftReference<Bitmap> softReference = imageCache.get(fileId);
			Bitmap drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		int orientInt = 0;
		try {
			// An unparsable orientation leaves 0, which means no rotation.
			orientInt = Integer.parseInt(orient);
		} catch (Exception e) {

		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// fileId must be a numeric MediaStore image id, because Long.parseLong throws otherwise.
		Bitmap thumbBitmap = MediaStore.Images.Thumbnails.getThumbnail(
				mContext.getContentResolver(), Long.parseLong(fileId),
				MediaStore.Images.Thumbnails.MICRO_KIND, options);
		if (orientInt != 0) {
			thumbBitmap = rotateBitmap(orientInt, thumbBitmap);
		}
		
		imageCache.put(fileId, new SoftReference<Bitmap>(thumbBitmap));
		return thumbBitmap;
	}

	private Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Log.i("angle",angle+"");
		// Rotating by 90 or 270 swaps the dimensions: a 120x80 thumbnail becomes 80x120.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	// 读取图片的角度
	private int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations map to degrees; normal, flipped or transposed
			// orientations and read errors give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

}
