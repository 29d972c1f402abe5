/*
 * Loads movies of one type page by page from an HTTP XML feed and lists each movie's name and a
 * description that depends on the type. The constructor adds a loading footer and starts a
 * SampleBackgroundTask for page 1. The task fetches and parses a page on a worker thread, then
 * hands it to resultAvailable, which appends it to mList and removes the footer. onScroll asks for
 * the next page once the last row is visible, no load is running and fewer than maxCount rows
 * exist. Tapping a row opens an episode or single-movie popup.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.WindowFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MovieGuidClassifyClickAdapter extends ArrayListAdapter<Movie>
		implements AbsListView.OnScrollListener {

	/**
	 * Rows per page. The request's c parameter is the literal "10", and page numbers are derived
	 * by dividing by this value, so the two must agree.
	 */
	private static final int MAX_SIZE_PER_PAGE = 10;
	private PopupWindow pop;
	/**
	 * Set when a fetch starts and cleared in resultAvailable. onScroll uses it so it never starts
	 * a second fetch while one is running.
	 */
	private boolean mLoading;
	private View mLoadingView;
	private ListView mListView;
	private LayoutInflater mInflater;
	private int hideLoadingFlag = 0;
	private String tid;
	/**
	 * Cleared by Invalid(). resultAvailable then discards any page that arrives later.
	 */
	private boolean isValid = true;
	/**
	 * Every page received so far. getValues re-shows these instead of fetching again when the list
	 * is not empty.
	 */
	List<Movie> mValues = new ArrayList<Movie>();
	/**
	 * Filled by the worker thread with each parsed movie. Item clicks index it by row position, so
	 * its order follows mList.
	 */
	List<Movie> mListMovie = new ArrayList<Movie>();
	/**
	 * maxCount from the constructor, the row limit beyond which onScroll stops loading.
	 */
	private int count = 0;
	// 服务器已给出的条数（含无标题而未列出的），用来算下一页的页码
	private int mFetched = 0;
	/**
	 * Static, and written both by the parser for each new Movie and by row clicks.
	 */
	public static Movie mMovie;
	/**
	 * The page being built by the current getTypeList call.
	 */
	private List<Movie> mmListMovie;

	/**
	 * Marks the adapter invalid, empties the rows and removes the footer if one is attached.
	 */
	public void Invalid() {
		isValid = false;
		mList.clear();
		notifyDataSetChanged();
		if (mListView.getFooterViewsCount() != 0) {
			mListView.removeFooterView(mLoadingView);
		}
	}

	public class ViewHolder {
		TextView mMovieName;
		TextView mMovieDesc;

		public void setMovieName(CharSequence ch) {
			mMovieName.setText(ch);
		}

		public String getMovieName() {
			return mMovieName.getText().toString();
		}

		public void setMovieDesc(CharSequence ch) {
			mMovieDesc.setText(ch);
		}

		public String getMovieDesc() {
			return mMovieDesc.getText().toString();
		}
	}

	public MovieGuidClassifyClickAdapter(Activity context, ListView listview,
			String typeId, int maxCount, int loadingViewResourceId) {
		super(context);
		mContext = context;
		mListView = listview;
		tid = typeId;
		count = maxCount;
		mLoadingView = LayoutInflater.from(context).inflate(
				loadingViewResourceId, null);
		mList = new ArrayList<Movie>();
		// The footer is added before the first fetch starts, so it shows while page 1 loads.
		showLoading(true);
		getValues();

		mInflater = LayoutInflater.from(context);
		isValid = true;

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it does not also act as an item
				// click.
				return true;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes mListMovie, which is filled in the same order as mList.
				mMovie = mListMovie.get(position);
				// A count above zero opens the episode list popup. Zero, which the parser also
				// uses for single-episode entries, opens the single-movie popup. Negative counts
				// open nothing.
				if (mMovie.getTotalEpis() > 0) {
					WindowFactory wf = new WindowFactory(mContext);
					pop = wf.showRanglistPopWindow(mContext, mMovie, view);
				} else if (mMovie.getTotalEpis() == 0) {

					WindowFactory wf = new WindowFactory(mContext);
					pop = wf.showMoviePopWindow(mContext, mMovie, view);
				}

			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (isValid) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(
						R.layout.movie_guid_classify_row_layout, null);

				holder = new ViewHolder();

				holder.mMovieName = (TextView) convertView
						.findViewById(R.id.tv_classify_movie_name);
				holder.mMovieDesc = (TextView) convertView
						.findViewById(R.id.tv_classify_movie_desc);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.setMovieName(mList.get(position).getName());
			holder.setMovieDesc(mList.get(position).getDesc());
			return convertView;
		} else
			return null;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// 显示或隐藏列表底部的加载视图，hideLoadingFlag 记录重复显示的次数
	private void showLoading(boolean show) {
		// Adds the footer only if none is attached. Otherwise it counts the extra show, so each
		// later hide cancels one show before the footer is actually removed. For example, show,
		// show, hide, hide moves the counter 0, 1, 0, and the second hide removes the footer.
		if (show) {
			if (mListView.getFooterViewsCount() == 0) {
				mListView.addFooterView(mLoadingView, null, false);
			} else
				hideLoadingFlag++;
		} else {
			if (hideLoadingFlag != 0)
				hideLoadingFlag--;
			else {
				try {
					mListView.removeFooterView(mLoadingView);
				} catch (Exception e) {
				}
			}
		}
	}

	public void getValues() {
		// With nothing cached, it clears mListMovie and fetches from offset 0, which is page 1. If
		// the list cannot be cleared, it is set to null. Otherwise the cached pages are appended
		// again.
		if (mValues.isEmpty()) {

			mLoading = true;
			try {
				mListMovie.clear();
			} catch (UnsupportedOperationException e) {
				mListMovie = null;
			}

			new SampleBackgroundTask(this).execute(0);

		} else {
			dataLoaded(mValues);
		}
	}

	public void dataLoaded(List<Movie> values) {
		for (Movie i : values) {
			mList.add(i);
		}
		// Every delivered page hides the footer once, matching the show made before its fetch.
		showLoading(false);
		notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Runs only when the last adapter item, footer included, is on screen. The check below
		// repeats this using the ListView's own positions and the row count.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {

			int maxItems = count;
			int first = mListView.getFirstVisiblePosition();
			int visibleCount = mListView.getChildCount();
			int total = getCount();
			if (first + visibleCount >= total && !isLoading() && total < maxItems) {
				showLoading(true);
				getNext();
			}
		}
	}

	public void getNext() {
		mLoading = true;
		// mFetched is the offset. For example, after the first page returned 10 entries, the
		// offset is 10 and doInBackground asks for page 10 / 10 + 1 = 2.
		new SampleBackgroundTask(this).execute(mFetched);
	}

	public boolean isLoading() {
		return mLoading;
	}

	public void resultAvailable(int status, SampleDataResult result) {
		if (isValid) {
			// Clears the busy flag so a later scroll can fetch again, and caches the page in
			// mValues for getValues.
			mLoading = false;
			mValues.addAll(result.values);
			dataLoaded(result.values);
		}
	}

	public class SampleDataResult {
		public List<Movie> values;
		public int maxItems;
	};

	private class SampleBackgroundTask extends
			AsyncTask<Integer, Void, SampleDataResult> {
		private MovieGuidClassifyClickAdapter mResponseHandler;
		List<Movie> values;
		List<Movie> list;

		private SampleBackgroundTask(
				MovieGuidClassifyClickAdapter responseHandler) {
			mResponseHandler = responseHandler;
		}

		@Override
		protected SampleDataResult doInBackground(Integer... params) {

			int currentSize = params[0];
			values = new ArrayList<Movie>(MAX_SIZE_PER_PAGE);

			// 每页 10 条，页码从 1 开始
			list = getTypeList((currentSize / MAX_SIZE_PER_PAGE) + 1);
			values.addAll(list);

			SampleDataResult result = new SampleDataResult();
			result.values = values;

			// Movies go into mListMovie here on the worker thread, before onPostExecute adds the
			// same movies to mList.
			mListMovie.addAll(values);
			return result;
		}

		@Override
		protected void onPostExecute(SampleDataResult result) {
			// onPostExecute runs on the main thread, so resultAvailable can update the list and
			// footer.
			mResponseHandler.resultAvailable(0, result);
		}
	}

	/**
	 * Builds the query in call order and appends it to the base request URL. For example, page 2
	 * with type "1" gives "&s=2&c=10&type=1".
	 */
	private String setParameter(int page) {
		httpHeader httphead = new httpHeader();
		httphead.setHttpHeader("s", page + "");
		httphead.setHttpHeader("c", "10");
		httphead.setHttpHeader("type", tid);
		String httpurl = httphead.getHttpHeader();
		String url = "http://vod.example/list.ashx?auth=YOUR_AUTH_KEY"
				+ httpurl;
		Log.i("yemaurl", httpurl);
		return url;
	}

	/**
	 * Issues a GET for one page, parses the XML, and turns each "v" element into a Movie. Entries
	 * whose title is missing or has no text are counted in mFetched but not returned. On an I/O or
	 * parse error it returns whatever movies were built before the error.
	 */
	private List<Movie> getTypeList(int page) {
		mmListMovie = new ArrayList<Movie>();
		try {
			String headerurl = setParameter(page);
			HttpGet request = new HttpGet(headerurl);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			response = client.execute(request);

			InputStream in = response.getEntity().getContent();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			Element root = doc.getDocumentElement();
			NodeList nodes = root.getElementsByTagName("v");
			// Counted before the title filter, so the next page number follows the server's
			// positions rather than the shown rows.
			mFetched += nodes.getLength();

			for (int i = 0; i < nodes.getLength(); i++) {
				mMovie = new Movie();
				Element elements = (Element) nodes.item(i);
				Element vid = (Element) elements.getElementsByTagName("vid")
						.item(0);
				mMovie.setId(vid.getFirstChild().getNodeValue());
				Element titles = (Element) elements.getElementsByTagName(
						"title").item(0);
				// A missing title element or empty title makes this throw. The placeholder name
				// set in the catch then marks the entry to be skipped.
				try {
					mMovie.setName(titles.getFirstChild().getNodeValue());
				} catch (Exception e) {
					mMovie.setName("未知");
				}
				Log.i("title", mMovie.getName());
				
				if (!mMovie.getName().equals("未知")) {
					// these types give their episode count in total_state, the others in state
					String episodesTag = tid.equals("500") || tid.equals("4")
							|| tid.equals("210207") || tid.equals("75399") ? "total_state" : "state";
					Element episodes = (Element) elements
							.getElementsByTagName(episodesTag).item(0);
					// An episode value of 1 is stored as 0, so such items open the single-movie
					// popup. Other numbers are kept, for example "12" gives 12. A missing or
					// non-numeric value gives 0.
					try {
						if (Integer.parseInt(episodes.getFirstChild()
								.getNodeValue()) == 1) {
							mMovie.setTotalEpis(0);
						} else {
							mMovie.setTotalEpis(Integer.parseInt(episodes
									.getFirstChild().getNodeValue()));
						}
					} catch (Exception e) {
						mMovie.setTotalEpis(0);
					}
					// For these types the description is the act text. Under 13 characters it is
					// kept whole; a longer text keeps its first 12 characters plus "...", so a
					// 20-character text becomes 15 characters.
					if (tid.equals("1") || tid.equals("5")
							|| tid.equals("75099")) {
						Element act = (Element) elements
								.getElementsByTagName("act").item(0);
						try {
							String actor = null;
							int size = act.getFirstChild().getNodeValue()
									.toCharArray().length;
							if (size < 13) {
								mMovie.setDesc(act.getFirstChild()
										.getNodeValue());
							} else {
								actor = String.copyValueOf(act.getFirstChild()
										.getNodeValue().toCharArray(), 0, 12);
								mMovie.setDesc(actor + "...");
							}
						} catch (Exception e) {

							mMovie.setDesc("未知");
						}

					} else if (tid.equals("2") || tid.equals("3")
							|| tid.equals("4") || tid.equals("500")) {

						Element state = (Element) elements
								.getElementsByTagName("state").item(0);
						// Types "2" and "3" wrap the state text in a fixed phrase, type "4" shows
						// it as is, and type "500" wraps it in a different phrase.
						if (tid.equals("2") || tid.equals("3")) {
							mMovie.setDesc("更新至第"
									+ state.getFirstChild().getNodeValue() + "集");
						} else if (tid.equals("4")) {
							mMovie.setDesc(state.getFirstChild().getNodeValue());
						} else if (tid.equals("500")) {
							mMovie.setDesc("（更新第）"
									+ state.getFirstChild().getNodeValue()
									+ "（集/期）");
						}

					} else {
						Element catalog = (Element) elements
								.getElementsByTagName("catalog").item(0);
						// The literal text "null" in catalog is replaced by a fixed default label.
						if (!catalog.getFirstChild().getNodeValue()
								.equals("null")) {
							mMovie.setDesc(catalog.getFirstChild()
									.getNodeValue());
						} else {
							mMovie.setDesc("默认");
						}
					}
					mmListMovie.add(mMovie);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			e.printStackTrace();
		}

		return mmListMovie;
	}

	/**
	 * Collects query parameters as "&name=value" pairs, appended in the order they are set.
	 */
	class httpHeader {

		private String header = "";

		public httpHeader() {
			header = "";
		}

		void setHttpHeader(String name, String value) {
			header = header + "&" + name + "=" + value;
		}

		String getHttpHeader() {
			return header;
		}
	}
}
