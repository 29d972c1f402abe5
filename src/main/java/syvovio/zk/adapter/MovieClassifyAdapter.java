/*
 * Backs a paged poster grid for one category. getValues, or a scroll that reaches the bottom,
 * starts a SampleBackgroundTask. The task posts the category id and a 1-based page number to the
 * search service and turns the JSON array it gets back into Movie objects. It hands them to the UI
 * thread through resultAvailable and dataLoaded. Fetched pages accumulate in mValues, the cache
 * that getValues replays, and in mList, which getView draws. The background thread also appends
 * each page to mListMovie, which the click listener indexes. mLoading is set before each request
 * and cleared when a result arrives, so onScroll does not start another page while one is pending.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.activity.movie.MoviePlay;
import syvovio.zk.api.Movie;
import syvovio.zk.util.AsyncImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieClassifyAdapter extends ArrayListAdapter<Movie> implements AbsListView.OnScrollListener {
	
	private GridView mGridView;
	public Movie mMovie;
	public Movie mmMovie;
	private List<Movie> mmListMovie;
	/**
	 * Upper bound on how many items onScroll will page in; requests stop once getCount() reaches
	 * it.
	 */
	private int count;
	private String tid;
	private RelativeLayout mLoadLayout;
	/**
	 * Page size used to turn the number of loaded movies into the next page index; dopost sends
	 * the same 9 as the "rows" field.
	 */
	private static final int MAX_SIZE_PER_PAGE = 9;
	private PopupWindow pop;
	/**
	 * resultAvailable drops any result that arrives while this is false.
	 */
	private boolean isValid = true;
	/**
	 * Every movie received so far, in page order; its size is the offset getNext uses for the next
	 * page, and getValues replays it without a request when it is non-empty.
	 */
	List<Movie> mValues = new ArrayList<Movie>();
	private boolean mLoading;
	/**
	 * Filled from the background thread in page order; the item click listener looks up the
	 * clicked movie here by grid position.
	 */
	List<Movie> mListMovie = new ArrayList<Movie>();
	private int mScreenHight;

	public MovieClassifyAdapter(final Activity context, GridView gridView, int maxCount, String categoryId,RelativeLayout loading) {
		super(context);
		
		// Installs the grid's item click listener: a click at position p launches MoviePlay with
		// mListMovie.get(p).
		mContext = context;
		mGridView = gridView;
		mList = new ArrayList<Movie>();
		count = maxCount;
		tid = categoryId;
		mLoadLayout = loading;
		
		WindowManager windowManager = mContext.getWindowManager();   
		Display display = windowManager.getDefaultDisplay();   
		// Screen height in pixels, used to make each cell one fifth of it tall (e.g. 1280 px gives
		// 256 px rows).
		mScreenHight= display.getHeight();  
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {          	
            	mmMovie = mListMovie.get(position);
            	MoviePlay.launch(mContext, mmMovie);
            }
		});
	}

	public class ViewHolder {
		ImageView mMovieImg;
		TextView mMovieName;

		public void setMovieName(CharSequence ch) {
			mMovieName.setText(ch);
		}
		public String getMovieName() {
			return mMovieName.getText().toString();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		final ViewHolder holder;


		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.movie_classify_content_item, null);
			  
	          // A fixed row height keeps every cell the same size whatever the poster's aspect.
	          AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,mScreenHight/5);   
	          view.setLayoutParams(param);
			holder = new ViewHolder();

			holder.mMovieImg = (ImageView) view.findViewById(R.id.image);
			holder.mMovieName = (TextView) view.findViewById(R.id.title);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		String imageUrl = mList.get(position).getImgurl();
		// The URL tag lets the async callback find the view that still wants this image; a
		// recycled view gets a new tag, so a late callback for its old URL finds no view and
		// changes nothing.
		holder.mMovieImg.setTag(imageUrl);
        AsyncImageLoader asyncImageLoader = ((SyvovioApplication) mContext.getApplication()).asyncImageLoader;
        // The code treats a non-null return as a ready image and a null return as still loading,
        // showing the default poster until imageLoaded runs.
        Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {

            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                ImageView imageViewByTag = (ImageView) mGridView.findViewWithTag(imageUrl);
                if (imageViewByTag != null) {
                    // A null drawable from the loader falls back to the default poster rather than
                    // leaving the cell empty.
                    if (imageDrawable != null) {
                        imageViewByTag.setImageDrawable(imageDrawable);
                    }
                    else{
                    	imageViewByTag.setImageResource(R.drawable.movie_default);
                    }
                }
            }
        });
        if (cachedImage == null) {
            holder.mMovieImg.setImageResource(R.drawable.movie_default);
        }
        else{
        	holder.mMovieImg.setImageDrawable(cachedImage);
        }
		
		holder.setMovieName(mList.get(position).getName());
		
		return view;
	}

	/**
	 * Scroll state changes are ignored; paging is driven only from onScroll.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	private void showLoading(boolean show) {
		if (show) {
			mLoadLayout.setVisibility(View.VISIBLE);
		} else {
			mLoadLayout.setVisibility(View.GONE);
		}
	}
	 /**
	  * On the first call (mValues empty) clears mListMovie and fetches page 1, since offset 0
	  * gives 0/9 + 1; later calls re-append the cached mValues to mList with no network request.
	  */
	 public void getValues() {
        if (mValues.isEmpty()) {
            mLoading = true;
            try {
            	mListMovie.clear();
            } catch (final UnsupportedOperationException e) {
            	mListMovie = null;
            }
            new SampleBackgroundTask(this).execute(0);
        } else {
            dataLoaded(mValues);
        }
    }

    /**
     * Appends to mList rather than replacing it, hides the loading layout and tells the grid to
     * redraw; called on the UI thread from onPostExecute or getValues.
     */
    public void dataLoaded(final List<Movie> values) {
        for (final Movie value : values) {
            mList.add(value);
        }
        showLoading(false);
        notifyDataSetChanged();
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only reacts when the last visible item is the last item the grid holds.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {

			final int maxItems = count;
			final int firstPosition = mGridView.getFirstVisiblePosition();
			final int visibleCount = mGridView.getChildCount();
			final int currentCount = getCount();

			// All three guards must hold: e.g. with count 30 and 27 loaded and nothing pending, a
			// page is requested; once 30 are loaded, or while mLoading is true, nothing happens.
			if (firstPosition + visibleCount >= currentCount && !isLoading() && currentCount < maxItems) {
				showLoading(true);
				getNext();
			}
		}

	}
	/**
	 * Passes the number of movies already loaded as the offset: with 18 loaded, doInBackground
	 * requests page 18/9 + 1 = 3.
	 */
	public void getNext() {
		mLoading = true;
		new SampleBackgroundTask(this).execute(mValues.size());
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Clears mLoading so onScroll may request again, records the page in mValues for later replay,
	 * then shows it.
	 */
	public void resultAvailable(final int startIndex,
			final SampleDataResult result) {
		if (isValid) {
			mLoading = false;
			mValues.addAll(result.values);
			dataLoaded(result.values);
		}
	}

	/**
	 * Carries one page of movies from the background thread to the UI thread.
	 */
	public class SampleDataResult {
		public int maxItems;
		public List<Movie> values;
	}

	/**
	 * doInBackground runs the HTTP request off the UI thread; onPostExecute runs on the UI thread
	 * and forwards the page to the adapter.
	 */
	private class SampleBackgroundTask extends
			AsyncTask<Integer, Void, SampleDataResult> {
		private MovieClassifyAdapter mResponseHandler;

		private SampleBackgroundTask(final MovieClassifyAdapter responseHandler) {
			mResponseHandler = responseHandler;
		}

		@Override
		protected SampleDataResult doInBackground(final Integer... params) {
			// Integer division maps the offset to a page: offsets 0 to 8 give page 1, 9 to 17 give
			// page 2.
			final int currentSize = params[0];
			final List<Movie> values = new ArrayList<Movie>(MAX_SIZE_PER_PAGE);
			// pages are 1-based on the server side
			values.addAll(getList(currentSize/MAX_SIZE_PER_PAGE + 1));
			final SampleDataResult result = new SampleDataResult();
			result.values = values;
			// This append happens on the background thread, before onPostExecute updates mList.
			mListMovie.addAll(values);
			return result;
		}

		@Override
		protected void onPostExecute(final SampleDataResult result) {
			mResponseHandler.resultAvailable(0, result);
		}

	}
	/**
	 * Sends a UTF-8 form POST with the category id tid, the page and a page size of 9. It returns
	 * the parsed JSONArray only for an HTTP 200 whose body is a JSON array. Any other status, a
	 * network error or a parse error leaves the result null after printing the stack trace.
	 */
	private JSONArray dopost(int page) {
		String strurl = "http://videosearch.example:8080/ciri/searchVideo";
		JSONArray object = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(strurl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("req_type", "category"));
		params.add(new BasicNameValuePair("type", "1"));
		params.add(new BasicNameValuePair("category", tid));
		params.add(new BasicNameValuePair("category2", "全部"));
		params.add(new BasicNameValuePair("page",String.valueOf(page)));
		params.add(new BasicNameValuePair("rows","9"));

		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse resp = httpClient.execute(post);
			if (resp.getStatusLine().getStatusCode() == 200) {
				String str = EntityUtils.toString(resp.getEntity(), "UTF-8");
				object = new JSONArray(str);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	/**
	 * Builds a fresh list on each call. A null or empty array yields an empty list, so the page
	 * adds nothing while mLoading is still cleared.
	 */
	private List<Movie> getList(int page) {
		mmListMovie = new ArrayList<Movie>();
		JSONArray object = dopost(page);
		if (object == null || object.length() == 0) {
		} else {
			int j = object.length();
			for (int i = 0; i < j; i++) {
				mMovie = new Movie();
				JSONObject object2 = (JSONObject) object.opt(i);
				// optString yields an empty string for a missing key, so absent fields become ""
				// rather than null.
				String name = object2.optString("title");
				String playurl = object2.optString("sources");
				String img = object2.optString("poster");
				String epis = object2.optString("sets");
				String director = object2.optString("director");
				String actors = object2.optString("creditsName");
				mMovie.setName(name);
				mMovie.setDirector(director);
				mMovie.setActors(actors);
				// A "sets" that is absent or not a number counts as 0 episodes.
				mMovie.setTotalEpis(object2.optInt("sets"));
				mMovie.setSource(playurl);
				mMovie.setImgurl(img);
				
				mMovie.setType("cat");
				// The director string doubles as the description, and every movie from this
				// adapter gets type "cat" and an empty url.
				mMovie.setDesc(director);
				mMovie.setUrl("");
				mmListMovie.add(mMovie);
			}
			
		}
		return mmListMovie;

	}


}
