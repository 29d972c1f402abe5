/*
 * Shows a ranking grid of videos under a two-tab guide grid that switches between the movie and TV
 * categories. The first showing and each tab click check connectivity, then start a worker thread
 * that posts the category to a ranking service, parses the reply into Movie items and hands the
 * list to a main-thread handler. The handler rebuilds the content grid from that list and hides
 * the loading layout. A counter stamped on each load lets the handler ignore replies from loads
 * that a newer one has overtaken, and clicking a content item opens it for playback.
 */
package syvovio.zk.activity.movie;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.R;
import syvovio.zk.adapter.MovieGuideAdapter;
import syvovio.zk.adapter.MovieRankAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.api.MovieGroup;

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

public class Rank extends Activity {
    /**
     * Tab groups built by guideSource; mMediaGroup is only scratch space while they are built.
     */
    private List<MovieGroup> mListGroup;
    private MovieGroup mMediaGroup;
    private List<Movie> mListMovie;
    private RelativeLayout loadingLayout;
    private Movie mMovie;
    private Context mContext;
    /**
     * Category sent with each request, set to movie or tv on the main thread just before a load;
     * the worker thread reads it when it builds the request.
     */
    private String type;
    private GridView mGuidGrid;
    private GridView mContentGrid;   
    /**
     * Counts the loads started, so that only the newest one is shown.
     */
    private int mLoad;
    /**
     * Runs on the main thread, so the grid can be rebuilt here with the list the worker thread
     * filled; a load that a newer one has overtaken is dropped.
     */
    Handler Typehandler = new Handler() {
        public void handleMessage(Message message) {
            // Example: tapping movie and then tv starts loads 1 and 2; if load 1's reply arrives
            // after mLoad has become 2, its arg1 of 1 fails this test and is dropped, and only
            // load 2's reply reaches the grid.
            if (message.arg1 != mLoad) return;
            mListMovie = (List<Movie>) message.obj;
            updateList();
            loadingLayout.setVisibility(View.GONE);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.movie_rank_layout);
        mContext = Rank.this;
        mGuidGrid = (GridView) findViewById(R.id.gridview1);
        mContentGrid = (GridView) findViewById(R.id.gridview2);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading);
        // The guide grid is set up before the first load, so the tabs show even when there is no
        // network.
        addGuideList();
        // With no network the loading layout is hidden and the content grid stays empty;
        // NetworkTest has already shown the toast.
        if (NetworkTest()) {
        	type = "movie";
            getDataThread();
	    } else {
	        loadingLayout.setVisibility(View.GONE);
	    }     
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
   
    private void addGuideList() {      
        final MovieGuideAdapter adapter1 = new MovieGuideAdapter((Activity)mContext, guideSource());
        mGuidGrid.setAdapter(adapter1);
        mGuidGrid.setCacheColorHint(Color.TRANSPARENT);
        mGuidGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The adapter is given the tapped position and redrawn before the load starts.
                adapter1.changView(position);
                adapter1.notifyDataSetChanged();
                // Only positions 0 and 1 exist because guideSource adds two groups; 0 loads movies
                // and 1 loads TV, and this order must match guideSource.
                if (position == 0) {
                	if (NetworkTest()) {
                		type = "movie";
                	    getDataThread();
            	    } else {
            	        loadingLayout.setVisibility(View.GONE);
            	    }
                } else if (position == 1) {
                	if (NetworkTest()) {
                		type = "tv";
                		getDataThread();
            	    } else {
            	        loadingLayout.setVisibility(View.GONE);
            	    }
                }
            }

        });
    }

    private void updateList() {       
        // A new adapter on each call, over the list the handler just stored, replaces the grid's
        // previous contents.
        final MovieRankAdapter adapter2 = new MovieRankAdapter(Rank.this, mListMovie, mContentGrid);
        mContentGrid.setAdapter(adapter2);
        mContentGrid.setCacheColorHint(Color.TRANSPARENT);
        mContentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	// mListMovie is read at click time; it is the list this adapter was built from, so
            	// the position matches the shown rows.
            	mMovie = mListMovie.get(position);
            	MoviePlay.launch((Activity)mContext, mMovie);
            }
        });
    }
    
    private void getDataThread() {
        loadingLayout.setVisibility(View.VISIBLE);
        // Pre-increment makes the first load number 1; the final copy is what the thread stamps
        // into arg1 for the handler to compare.
        final int load = ++mLoad;
        new Thread() {
            public void run() {
                // The message carries this load's own list, empty when the request failed, so the
                // handler hides the spinner either way.
                Message message=Typehandler.obtainMessage(0, load, 0, getList()); 
                Typehandler.sendMessage(message);  
            }
        }.start();
    }
    
    /**
     * Posts the category and a fixed day period as a UTF-8 form and parses the body as a JSON
     * object only on status 200; any other status or any caught exception returns null.
     */
    private JSONObject dopost() {
        //创建HttpClient对象   
        JSONObject object = null;               
        String url = "http://ciri.smart-tv.cn:8080/ciri/videobillboard"; 
        DefaultHttpClient httpClient = new DefaultHttpClient();        
        HttpPost request = new HttpPost(url);        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        //添加参数 
        params.add(new BasicNameValuePair("category", type)); 
        params.add(new BasicNameValuePair("type", "day"));
        try {            
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));        
        HttpResponse response = httpClient.execute(request);        
        if(response.getStatusLine().getStatusCode()==200){            
            String result = EntityUtils.toString(response.getEntity(),"UTF-8");            
            object = new JSONObject(result);
        }   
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

    private List<Movie> getList() {
        JSONObject responseJson = null;
        JSONArray packageJsonArray = null;
        JSONObject packageJsonObject = null;

        // A fresh list on every call, so switching tabs replaces the results instead of appending
        // to them; the shown list is replaced only when this one is handed to the main thread.
        List<Movie> list = new ArrayList<Movie>();
        responseJson = dopost();
        if (responseJson != null) {
            try {   
                // A reply with no videos array is treated as empty, so the list comes back empty
                // and the grid is cleared.
                packageJsonArray = responseJson.getJSONArray("videos");
            } catch (JSONException e) {
                e.printStackTrace();
                packageJsonArray = new JSONArray();
            }
            int j = packageJsonArray.length();
            for (int i = 0; i < j; i++) {
                // A scratch item of this thread's own; mMovie is the last clicked item.
                Movie mMovie = new Movie();
                // Each element is cast to an object; optString turns missing fields into empty
                // strings rather than failing.
                packageJsonObject = (JSONObject) packageJsonArray.opt(i);
                String title = packageJsonObject.optString("title");
                String poster = packageJsonObject.optString("poster");
                String sets = packageJsonObject.optString("videoSets");
                String director = packageJsonObject.optString("director");
                String creditsName = packageJsonObject.optString("creditsName");       
		   mMovie.setName(title);
		   mMovie.setSource("letv");
		   mMovie.setImgurl(poster);
		   // An absent, empty or non-numeric videoSets counts as one episode.
		   mMovie.setTotalEpis(sets.matches("\\d+") ? Integer.parseInt(sets) : 1);
		   mMovie.setDirector(director);
		   mMovie.setActors(creditsName);
		   mMovie.setType("cat");
		   mMovie.setUrl("");
                list.add(mMovie);
            }
        }

        return list;
    }   

    /**
     * Builds the two guide groups in tab order, movie first and TV second, with names from string
     * resources; the click listener relies on this order.
     */
    private List<MovieGroup> guideSource() {
        mListGroup = new ArrayList<MovieGroup>();

        mMediaGroup = new MovieGroup();
        mMediaGroup.setName(getResources().getString(R.string.movie_rank_movie));
        mListGroup.add(mMediaGroup);

        mMediaGroup = new MovieGroup();
        mMediaGroup.setName(getResources().getString(R.string.movie_rank_tv));
        mListGroup.add(mMediaGroup);

        return mListGroup;
    }
    
    /**
     * Returns false and shows a toast when there is no active network or it is unavailable;
     * callers then only hide the loading layout.
     */
    private boolean NetworkTest() {
	    boolean flag = true;
	    ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cManager.getActiveNetworkInfo();
	    if (info == null || !info.isAvailable()) {
	        flag = false;
	        Toast.makeText(this, getResources().getString(R.string.unnetwork_info), Toast.LENGTH_SHORT).show();
	    }
	    return flag;
    }
    
}
