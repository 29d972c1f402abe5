/*
 * Shows one movie's details and episode list, and sends a chosen episode's address to a TV over
 * the application's socket. onCreate fills in the title, actors and director, loads the poster on
 * a background thread and builds a numbered episode grid. The play button or a grid click sets
 * selected. For a movie of type cat, a background thread queries the search service per source for
 * that episode's URL and hands the result to mHandler; a movie of type search is sent with its own
 * URL. startPlayer may first send a code chosen by the application's icon flag, then sends the URL
 * only when the application reports a connection.
 */
package syvovio.zk.activity.movie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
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

public class MoviePlay extends Activity {

	private Context mContext;

	private Button mPlay;

	private GridView mGridView;

	/**
	 * One-based episode number used in the lookup; the play button resets it to 1, and grid
	 * position 2 makes it 3.
	 */
	private int selected = 1;

	/**
	 * Static because launch stores the movie here before starting the activity; the Intent carries
	 * it too, for a screen the system recreates in a new process. Each launch replaces it.
	 */
	private static Movie mMovie;
	/**
	 * Result of the last episode lookup, written by the lookup thread and read by mHandler.
	 */
	private Movie mEpisode;
	private ImageView imageView;

	// Titlebar
	private TitleBar mTitleBar;
	// Bottombar
	private BottomBar mBottomBar;

	public static void launch(Activity activity, Movie movie) {
		mMovie = movie;
		Intent intent = new Intent(activity, MoviePlay.class);
		intent.putExtra("movie", movie);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();

		super.onDestroy();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.movie_play_layout);

		mContext = this;

		((SyvovioApplication) getApplication()).mActivityList.add(this);

		mGridView = (GridView) findViewById(R.id.movie_play_grid);
		mPlay = (Button) findViewById(R.id.play_now);
		// The movie must be set before InitView and addPlayList, which both read it; a value
		// stored by launch wins over the Intent extra.
		if (mMovie == null) mMovie = (Movie) getIntent().getSerializableExtra("movie");
		InitView();
		addPlayList();

		// Titlebar
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(
				R.string.titlebar_movie));
		// Bottombar
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);

		mPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selected = 1;
				// Types other than cat and search make the button do nothing.
				if (mMovie.getType().equals("cat")) {
					if (NetworkTest()) {
						getDataThread();
					}
					Log.i("cat", mMovie.getType());
				} else if (mMovie.getType().equals("search")) {
					startPlayer(mMovie);
				}
			}
		});
	}

	private void addPlayList() {
		SimpleAdapter adapter = new SimpleAdapter(mContext, guideSource(),
				R.layout.movie_play_item, new String[] { "ItemText" },
				new int[] { R.id.title });
		mGridView.setAdapter(adapter);
		mGridView.setCacheColorHint(Color.TRANSPARENT);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selected = position + 1;
				Log.i("selected", String.valueOf(selected));
				if (mMovie.getType().equals("cat")) {
					if (NetworkTest()) {
						getDataThread();
					}
					Log.i("cat", mMovie.getType());
				} else if (mMovie.getType().equals("search")) {
					startPlayer(mMovie);
				}
			}
		});
	}

	private void InitView() {
		TextView title = (TextView) findViewById(R.id.title);
		TextView actor = (TextView) findViewById(R.id.actors);
		TextView dirctor = (TextView) findViewById(R.id.director);
		title.setText(mMovie.getName());
		actor.setText(getResources().getString(R.string.movie_actor)
				+ mMovie.getActors());
		dirctor.setText(getResources().getString(R.string.movie_dirctor)
				+ mMovie.getDirector());
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setImageResource(R.drawable.movie_default);
		downImg(mMovie.getImgurl());
	}

	/**
	 * Fetches the poster off the calling thread; when no drawable is produced, the handler falls
	 * back to the default image.
	 */
	private void downImg(final String url) {
		new Thread() {
			@Override
			public void run() {
				InputStream is = null;
				try {
					URL iconUrl = new URL(url);
					is = (InputStream) iconUrl.getContent();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Drawable d = Drawable.createFromStream(is, "src");
				Message message = mImgHandler.obtainMessage(0, d);
				mImgHandler.sendMessage(message);
			};
		}.start();
	}

	private void startPlayer(Movie movie) {
		// Flag 1 or 2 sends a different code first and then pauses one second before the URL; any
		// other flag skips this step.
		if (((SyvovioApplication) mContext.getApplicationContext()).myAppIconFlag == 1) {
			sendCode("16");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		} else if (((SyvovioApplication) mContext.getApplicationContext()).myAppIconFlag == 2) {
			sendCode("76");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		if (((SyvovioApplication) mContext.getApplicationContext()).isConnected) {
			// The URL is sent only while the application reports a connection; otherwise a toast
			// asks the user to connect first.
			String url = "TVSHARE:4/URL:"
					+ movie.getUrl();
			sendCode(url);
			Toast.makeText(mContext,
					getResources().getString(R.string.movie_play_wait),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mContext,
					getResources().getString(R.string.connect_tv_frist),
					Toast.LENGTH_SHORT).show();
		}

	}

	private void getDataThread() {
		new Thread() {
			@Override
			public void run() {
				// Cleared first so that a result from an earlier lookup cannot be played.
				mEpisode = null;
				String[] sources;

				/* 检测是不是有多个源 */
				if ((mMovie.getSource().indexOf(",") > 0)) {
					sources = mMovie.getSource().split(",");
				} else {
					sources = new String[1];
					sources[0] = mMovie.getSource();
				}

				for (int i = 0; i < sources.length; i++) {
					// Sources are tried in order until one yields a URL. A lookup that parsed but
					// had no url leaves mEpisode set with a null URL, so the next source is still
					// tried.
					if (mEpisode == null || mEpisode.getUrl() == null) {
						getThisDate(mMovie.getName(), sources[i],
								mMovie.getTotalEpis(), selected);
					} else {
						break;
					}
				}

				// Posted whether or not a URL was found; mHandler decides between playing and a
				// failure toast.
				Message message = mHandler.obtainMessage(0);
				mHandler.sendMessage(message);
			}
		}.start();
	}

	private JSONObject dopost(String name, String source, int total,
			int selected) {
		String url = "http://video-search.example:8080/ciri/searchVideo";
		JSONObject object = null;
		String str = null;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		nvps.add(new BasicNameValuePair("req_type", "preciseQuery"));
		/* 拼接专辑 */
		if (total == 1) {
			nvps.add(new BasicNameValuePair("title", "" + name + "_" + source));
		} else if (total > 1) {
			nvps.add(new BasicNameValuePair("title", "" + name + "第" + selected
					+ "集" + "_" + source));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			// The body is read whatever the status code, and any exception leaves the result null.
			str = EntityUtils.toString(response.getEntity(), "UTF-8");
			object = new JSONObject(str);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		return object;
	}

	/**
	 * Every failure is swallowed. mEpisode is replaced only after S3 and C parse, and its URL is
	 * set only from the first entry of C.
	 */
	private void getThisDate(String name, String source, int total, int selected) {
		JSONObject jsonObject;
		try {
			// A null from dopost lands in the Exception catch and leaves mEpisode as it was.
			jsonObject = dopost(name, source, total, selected)
					.getJSONObject("S3");
			JSONArray jsonArray = jsonObject.getJSONArray("C");
			mEpisode = new Movie();
			JSONObject first = (JSONObject) jsonArray.opt(0);
			if (first != null) {
				String url = first.optString("url");
				if (url != null && url.length() > 0) {
					mEpisode.setUrl(url);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {

		} catch (Error e) {
		}

	}

	private ArrayList<HashMap<String, Object>> guideSource() {
		ArrayList<HashMap<String, Object>> mDataSource;
		mDataSource = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map;
		// Each entry's label is its one-based number; for example, a total of 3 gives 1, 2 and 3,
		// while a total of 1 or less gives an empty grid.
		if (mMovie.getTotalEpis() != 1) {
			for (int i = 0; i < mMovie.getTotalEpis(); i++) {
				map = new HashMap<String, Object>();
				map.put("ItemText", (i + 1));
				mDataSource.add(map);
			}
		}
		return mDataSource;

	}

	/**
	 * Runs on the thread that created the activity after each lookup, and plays only when a URL
	 * was found.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ((mEpisode != null) && (mEpisode.getUrl() != null)) {
				startPlayer(mEpisode);
			} else {
				Toast.makeText(mContext,
						getResources().getString(R.string.movie_get_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	Handler mImgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				imageView.setImageResource(R.drawable.movie_default);
			} else {
				Drawable drawable = (Drawable) msg.obj;
				imageView.setImageDrawable(drawable);
			}
		}
	};

	/**
	 * Writes the code with no line terminator to the application's shared socket; any failure,
	 * including a missing socket, is printed and dropped.
	 */
	private void sendCode(String code) {
		Socket socket = ((SyvovioApplication) mContext
				.getApplicationContext()).socket;
		try {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(
					socket.getOutputStream()), true);
			out.write(code);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true when an active network is available; otherwise it shows a toast and returns
	 * false.
	 */
	private boolean NetworkTest() {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network != null && network.isAvailable()) {
			result = true;
		} else {
			Toast.makeText(MoviePlay.this,
					getResources().getString((R.string.unnetwork_info)),
					Toast.LENGTH_SHORT).show();
		}
		return result;
	}

}
