/*
 * Lists the online movie server's types as expandable groups, each opening to its movies. load is
 * the one fetch routine and is shared with SearchActivity: it reads a JSON array from the server
 * and turns each object into a string map. onCreate fetches the types on a worker thread, and
 * expanding a group fetches that type's movies. Both replies are applied on the UI thread, and a
 * movie row opens MovieActivity.
 */
package syvovio.zk.activity.huanmovie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.HuanMovieTitleBar;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

/**
 * 在线影视：影片分类. The types are the groups of the list; a type opened shows its movies, a movie
 * opens its detail (MovieActivity).
 */
public class TypeActivity extends Activity {

	/** 在线影视服务器: types, list?type=, search?keyword= answer JSON arrays of string objects. */
	static final String HUAN_URL = "http://open.tv-portal.example/remote/huanmovie/";

	private Context mContext = null;

	private HuanMovieTitleBar mTitleBar;

	private BottomBar mBottomBar;

	private ArrayList<HashMap<String, String>> mTypeList = new ArrayList<HashMap<String, String>>();

	/**
	 * Parallel to mTypeList: entry i holds the movies of group i.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> mMovieList = new ArrayList<ArrayList<HashMap<String, String>>>();

	private SimpleExpandableListAdapter mAdapter;

	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, TypeActivity.class);
		activity.startActivity(intent);
		System.gc();
	}

	/** Blocking: the objects of the JSON array the server answers for path; empty on any failure. */
	static ArrayList<HashMap<String, String>> load(String path) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			InputStream in = new URL(HUAN_URL + path).openStream();
			// The \A delimiter makes Scanner return the whole body as one token. An empty body
			// makes next throw, which gives an empty list.
			JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			// A non-object element throws and stops the loop, leaving the maps parsed before it.
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				for (Iterator<String> keys = item.keys(); keys.hasNext();) {
					String key = keys.next();
					// optString stores every value as text, so numbers and nested values come out
					// in their string form.
					map.put(key, item.optString(key));
				}
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.huanmovie_type_layout);

		mContext = this;
		((SyvovioApplication) this.getApplication()).mActivityList.add(this);

		mTitleBar = (HuanMovieTitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(R.string.bottombar_huanmovie));

		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);

		// Group rows show a type's "name" and child rows a movie's "title".
		mAdapter = new SimpleExpandableListAdapter(this, mTypeList,
				R.layout.huanmovie_list_group_item, new String[] { "name" },
				new int[] { R.id.title }, mMovieList,
				R.layout.huanmovie_list_child_item, new String[] { "title" },
				new int[] { R.id.title });
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.typeListView);
		listView.setAdapter(mAdapter);
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Every expansion fetches again, so a reopened group is refreshed.
				loadMovies(groupPosition);
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				MovieActivity.launch(TypeActivity.this, mMovieList.get(groupPosition).get(childPosition));
				return true;
			}
		});

		new Thread() {
			public void run() {
				final ArrayList<HashMap<String, String>> types = load("types");
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.loading).setVisibility(View.GONE);
						if (types.isEmpty()) {
							// An empty type list is taken as a network failure, because load gives
							// an empty list on any error.
							Toast.makeText(mContext, R.string.network_fail, Toast.LENGTH_SHORT).show();
						}
						// One empty child list is added per type before the types themselves, so
						// the adapter finds a child list for every group. For example, three types
						// give three empty lists.
						for (int i = 0; i < types.size(); i++) {
							mMovieList.add(new ArrayList<HashMap<String, String>>());
						}
						mTypeList.addAll(types);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	// 读取该分类的影片
	private void loadMovies(final int group) {
		// The type's "id" is read on the UI thread before the request starts.
		final String type = mTypeList.get(group).get("id");
		new Thread() {
			public void run() {
				final ArrayList<HashMap<String, String>> movies = load("list?type=" + type);
				runOnUiThread(new Runnable() {
					public void run() {
						// The fetched list replaces that group's slot. The adapter reads
						// mMovieList by index, so it shows the new list after
						// notifyDataSetChanged.
						mMovieList.set(group, movies);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}
}
