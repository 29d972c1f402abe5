/*
 * Shows a search field and a result list for the online movie server. The search button sends the
 * trimmed keyword through TypeActivity.load on a worker thread. Back on the UI thread, the reply
 * replaces the rows of the list the adapter is bound to. A row opens MovieActivity with that
 * movie's map.
 */
package syvovio.zk.activity.huanmovie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.HuanMovieTitleBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 在线影视：搜索影片. The search button lists the movies that match the keyword; a movie opens its
 * detail (MovieActivity).
 */
public class SearchActivity extends Activity {

	private Context mContext = null;

	private HuanMovieTitleBar mTitleBar;

	private BottomBar mBottomBar;

	/**
	 * The adapter is bound to this list object, so results are copied into it rather than
	 * replacing it.
	 */
	private ArrayList<HashMap<String, String>> mMovieList = new ArrayList<HashMap<String, String>>();

	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, SearchActivity.class);
		activity.startActivity(intent);
		System.gc();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.huanmovie_search_layout);

		mContext = this;
		((SyvovioApplication) this.getApplication()).mActivityList.add(this);

		mTitleBar = (HuanMovieTitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(R.string.bottombar_huanmovie));

		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);

		final EditText editText = (EditText) findViewById(R.id.edittext);
		final TextView titleView = (TextView) findViewById(R.id.movieTitleView);
		final View loading = findViewById(R.id.loading);
		// Rows show each movie map's "title" and "desc" values.
		final SimpleAdapter adapter = new SimpleAdapter(this, mMovieList,
				R.layout.huanmovie_list_item, new String[] { "title", "desc" },
				new int[] { R.id.title, R.id.desc });
		ListView listView = (ListView) findViewById(R.id.movieListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MovieActivity.launch(SearchActivity.this, mMovieList.get(position));
			}
		});

		findViewById(R.id.searchbutton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String keyword = editText.getText().toString().trim();
				// The loading view stays up until the reply, empty or not, has been applied.
				loading.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						final ArrayList<HashMap<String, String>> movies = TypeActivity
								.load("search?keyword=" + Uri.encode(keyword));
						runOnUiThread(new Runnable() {
							public void run() {
								loading.setVisibility(View.GONE);
								// load returns an empty list both for no match and for a failed
								// request, so either case shows movie_text_null. Otherwise the
								// keyword becomes the title.
								titleView.setText(movies.isEmpty() ? getString(R.string.movie_text_null) : keyword);
								// The bound list is changed only on the UI thread and followed by
								// notifyDataSetChanged, which keeps the list view and adapter in
								// step.
								mMovieList.clear();
								mMovieList.addAll(movies);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}.start();
			}
		});
	}

	@Override
	protected void onDestroy() {
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}
}
