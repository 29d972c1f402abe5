/*
 * Searches six online video sources for a keyword and shows the combined hits in a grid, and a
 * tapped hit is opened with MoviePlay. The first keyword comes from launch(), and later ones come
 * from the edit box when Enter is pressed. Either way, getDataThread runs the queries off the main
 * thread: dopost posts form fields to one search endpoint per source, and getList turns each reply
 * into Movie objects. The finished list reaches the main thread through Typehandler. There the
 * mLoad counter discards all but the newest search before updateList rebuilds the grid.
 */
package syvovio.zk.activity.movie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.MovieSearchAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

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

/**
 * 电影搜索
 */
public class Search extends Activity {

    /**
     * Set by launch() before the activity starts and read once in onCreate. It is static, so it
     * holds the last keyword passed to launch(); the Intent carries it too, for a screen the system
     * recreates in a new process.
     */
    private static       String   keyword;
    private              GridView mGridView;
    private              EditText mEditText;
    private              PopupWindow pop;
    private              Context mContext;
    /**
     * Results of the newest finished search. Only Typehandler sets it, on the main thread, and
     * item clicks index into it.
     */
    private              List<Movie> mListMovie;
    private              Movie mMovie;
    /**
     * Made visible when a search starts and hidden when its results arrive, on empty input, or
     * when there is no network.
     */
    private              RelativeLayout loadingLayout;
    /**
     * Counts the searches started, so that only the newest one is shown.
     */
    private              int mLoad;
    private BottomBar mBottomBar;
    private TitleBar mTitleBar;

    /**
     * This launch method use to start activity Search
     *
     * @param context     the context of caller
     * @param searchTextA the keyword of the user input
     */
    public static void launch(Activity context, String searchTextA) {
        // Must be assigned before startActivity, because onCreate reads this field; the extra is
        // read only when the field is empty.
        keyword = searchTextA;
        Intent it = new Intent(context, Search.class);
        it.putExtra("keyword", searchTextA);
        context.startActivity(it);
    }

    /**
     * Unregisters the bottom bar's broadcast receiver before the activity is torn down.
     */
    @Override protected void onDestroy() {
        mBottomBar.unregisterBottomBarChangBroadcastReceiver();
        super.onDestroy();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on while this activity is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.movie_search_layout);
        mContext = this;
		((SyvovioApplication) getApplication()).mActivityList.add(this);
        mGridView = (GridView) findViewById(R.id.gridview);
        mEditText = (EditText) findViewById(R.id.edittext);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading);
        mTitleBar = (TitleBar) findViewById(R.id.titlebar);
        mTitleBar.init(mContext, getResources().getString(R.string.titlebar_movie));
        mBottomBar = (BottomBar) findViewById(R.id.bottombar);
        mBottomBar.init(mContext);
        if (keyword == null) keyword = getIntent().getStringExtra("keyword");
        // Without a network no search starts, and NetworkTest has already shown a toast, so the
        // grid stays empty.
        if (NetworkTest() == true) {
            getDataThread(keyword);
        }
    }

    @Override protected void onResume() {
		// Refreshes the title bar's device label on each return: it shows the current device's
		// name, or the not-connected text when no device is set.
		if (((SyvovioApplication) getApplication()).getCurrentDevice() != null) {
			mTitleBar.mDeviceName.setText(((SyvovioApplication) getApplication()).getCurrentDevice().mDeviceName);
		} else {
			mTitleBar.mDeviceName.setText(getResources().getString(R.string.connect_unconnect_tv));
		}
        super.onResume();
    }

    /**
     * The user input data
     */
    private void input() {
        // The ideographic full stop becomes a space before trimming. So "abc。" searches for "abc",
        // input of only "。" counts as empty, and "a。b" becomes "a b", which setKeyParameter splits
        // at the space.
        String text = mEditText.getText().toString().replace('。', ' ').trim();
        if (NetworkTest() == true) {
            if (text.length() > 0) {
                getDataThread(text);
                // The keyboard is hidden only after a search has been started.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }
            } else {
                // Empty input starts no search and shows a toast asking for text instead.
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.movie_text_null),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Update data and UI
     */
    private void updateList() {
        // A new adapter is built for each search. Clicks index into mListMovie, which only the
        // handler replaces, so the list does not change while it is displayed.
        MovieSearchAdapter mAdapter = new MovieSearchAdapter(this, mListMovie, mGridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setCacheColorHint(Color.TRANSPARENT);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches mListMovie because the adapter was built from that same
                // list.
                mMovie = mListMovie.get(position);
                MoviePlay.launch((Activity) mContext, mMovie);
            }
        });
    }


    /**
     * 获取数据
     */
    private void getDataThread(final String keywordA) {
        loadingLayout.setVisibility(View.VISIBLE);
        // Incremented on the main thread before the worker starts. For two quick searches numbered
        // 1 and 2, the first result arrives with arg1 1 while mLoad is 2, so the handler drops it.
        final int load = ++mLoad;
        new Thread() {
            @Override public void run() {
                // Each search fills a list of its own, so results from an earlier search are not
                // kept.
                List<Movie> list = new ArrayList<Movie>();
                // The six sources are queried one after another on this thread, so the wait is the
                // sum of six requests. A source that fails or returns nothing just adds no movies.
                getList(keywordA, "letv", list);
                getList(keywordA, "iqiyi", list);
                getList(keywordA, "sohu", list);
                getList(keywordA, "m1905", list);
                getList(keywordA, "youku", list);
                getList(keywordA, "cntv", list);
                // Posted only after all six sources finish, so the grid is built once, on the main
                // thread, from this search's list; a search overtaken by a newer one is dropped.
                Message mMessage = Typehandler.obtainMessage(0, load, 0, list);
                Typehandler.sendMessage(mMessage);
            }
        }.start();
    }

    /**
     * 设置json格式的关键字参数
     */
    private String setKeyParameter(String keyword) {
        // p2 stays empty unless the keyword is split.
        String p1 = "";
        String p2 = "";
        // Only a space after the first character splits the keyword. p1 is the text before the
        // first space, and p2 is the text after the first "=". With no "=", indexOf returns -1, so
        // p2 becomes the whole keyword: "abc def" gives p1 "abc" and p2 "abc def".
        if (keyword.indexOf(" ") > 0) {
            p1 = keyword.substring(0, keyword.indexOf(" "));
            p2 = keyword.substring(keyword.indexOf("=") + 1);
        } else {
            p1 = keyword;
        }
        httpHeader httphead = new httpHeader();
        httphead.setHttpHeader("p1", p1);
        httphead.setHttpHeader("p2", p2);
        String pairs = httphead.getHttpHeader();
        // For keyword "abc" this returns {'p1':'abc','p2':'',}, keeping the comma the builder
        // appends after every pair.
        return "{" + pairs + "}";
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so messages posted
     * by the search threads are handled there.
     */
    Handler Typehandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            // A result from a search overtaken by a newer one is ignored, and the loading layout
            // stays up until the newest result arrives.
            if (msg.arg1 != mLoad) return;
            mListMovie = (List<Movie>) msg.obj;
            updateList();
            loadingLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Make a http request
     *
     * @param keywordA the request keywordA
     * @param source   the request resource
     */
    private JSONObject dopost(String keywordA, String source) {
        String httpurl = "http://video-search.example:8080/ciri/phonevideo";

        // Stays null when sending, reading or JSON parsing fails, and getList treats null as no
        // results.
        JSONObject result = null;
        // A new client is made for each call, so each source request uses its own.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httpRequest = new HttpPost(httpurl);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The keyword is sent as the brace-wrapped text from setKeyParameter, together with page
        // 1, 5 rows, ascending sort and the source name.
        params.add(new BasicNameValuePair("question", setKeyParameter(keywordA)));
        params.add(new BasicNameValuePair("page", "1"));
        params.add(new BasicNameValuePair("rows", "5"));
        params.add(new BasicNameValuePair("sort", "asc"));//升序排列
        params.add(new BasicNameValuePair("source", source));
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = httpclient.execute(httpRequest);

            // The response body is decoded as UTF-8 before being parsed as one JSON object.
            String streamResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            result = new JSONObject(streamResult);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void getList(String keyword, String source, List<Movie> list) {
        JSONObject json;
        try {
            json = dopost(keyword, source);
            if (json != null) {
                // Hits are read from array C inside object S3. A reply missing either key throws
                // JSONException, which is caught below, so that source adds nothing.
                JSONArray sArry = json.getJSONObject("S3").getJSONArray("C");
                int length = sArry.length();
                for (int j = 0; j < length; j++) {
                    JSONObject jOne = (JSONObject) sArry.opt(j);
                    // optString gives an empty string for a missing field, so a movie is built
                    // even from a partial entry.
                    String id = jOne.optString("id");
                    String title = jOne.optString("title");
                    String url = jOne.optString("url");
                    String owner = jOne.optString("owner");
                    String poster = jOne.optString("poster");
                    String director = jOne.optString("director");
                    String credits = jOne.optString("credits");
                    Movie mMovie = new Movie();
                    mMovie.setName(title);
                    // Every result gets type "search", one episode, and the name of the source it
                    // came from.
                    mMovie.setType("search");
                    mMovie.setUrl(url);
                    mMovie.setImgurl(poster);
                    mMovie.setSource(source);
                    mMovie.setDirector(director);
                    mMovie.setActors(credits);
                    mMovie.setTotalEpis(1);
                    list.add(mMovie);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Enter starts a search and is consumed, so one press searches once.
        // The key-up and all other keys go on to normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            input();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     *
     * @return true if network available.
     */
    private boolean NetworkTest() {
        // The toast is shown here when there is no network, so callers only skip their work.
        boolean isNetWork = false;
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(
                CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        NetworkInfo info = cManager.getActiveNetworkInfo();
        if ((info != null) && (info.isAvailable())) {
            isNetWork = true;
        } else {
            Toast.makeText(Search.this, getResources().getString(R.string.unnetwork_info),
                    Toast.LENGTH_SHORT).show();
        }
        return isNetWork;
    }

    //Http Header
    private class httpHeader {
        /**
         * Each setHttpHeader call appends one 'name':'value', pair including its comma.
         * getHttpHeader returns the text as is, without braces.
         */
        private String header = "";

        public httpHeader() {
            this.header = "";
        }

        void setHttpHeader(String name, String value) {
            this.header += "'" + name + "'" + ":" + "'" + value + "'" + ",";
        }

        String getHttpHeader() {
            return this.header;
        }
    }
}
