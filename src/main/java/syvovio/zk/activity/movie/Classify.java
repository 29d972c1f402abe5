/*
 * Shows movie categories in a left grid and the titles of the chosen category in a right grid. On
 * create, when a network is available, a background thread posts a category request, parses the
 * JSON into mListGroup and signals Typehandler, which fills the left grid and then loads content
 * for the first category. Clicking a category highlights it and rebuilds the right grid for that
 * category's name and count. mListGroup, type and count are shared between the fetch thread, the
 * handler and the click listener.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.R;
import syvovio.zk.adapter.MovieClassifyAdapter;
import syvovio.zk.adapter.MovieGuideAdapter;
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

public class Classify extends Activity{
	private Context mContext;
	/**
	 * Category name handed to the content adapter; it starts as the literal set in onCreate and is
	 * replaced by the clicked group's name.
	 */
	private String type;
	private RelativeLayout loadingLayout;
	private MovieClassifyAdapter mAdapter;
	private GridView mGuidGrid;//电影左侧分类
	private GridView mContentGrid;//电影右侧分类内容
		
	private List<MovieGroup> mListGroup;
    private MovieGroup mMediaGroup;
    
    /**
     * Item total passed to the content adapter; it is reassigned from a group before each
     * updateList call.
     */
    private int count = 1000;
	
    /* Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.movie_classify_layout);
        
        mContext = this;
        
        mGuidGrid = (GridView) findViewById(R.id.gridview1);
        mContentGrid = (GridView) findViewById(R.id.gridview2);
        loadingLayout = (RelativeLayout)findViewById(R.id.loading);
        
        // Without a network the loading overlay is hidden and nothing is fetched, so both grids
        // stay empty.
        if (NetworkTest()) {
        	type = "电影";
        	getTypeThread();
        }else {
        	loadingLayout.setVisibility(View.GONE);
        }
        
    }   
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /** 电影分类*/
    private void getTypeThread()
	{
    	// The overlay is made visible on the calling thread before the request thread starts.
    	loadingLayout.setVisibility(View.VISIBLE);
	    new Thread()
	      {
	        public void run()
	        {
	        	getTypeList();
	          // An empty or failed fetch posts nothing, so the loading overlay stays visible.
	          if ((mListGroup != null) && (mListGroup.size() != 0))
	          {
	           Message message = Typehandler.obtainMessage(0);
	           Typehandler.sendMessage(message);
	          }
	        }
	      }.start();
	}
    
    /**
     * Runs on the thread that created the activity: message 0 builds the guide grid and then
     * queues message 1, which loads content with the first group's count, while type keeps the
     * value set in onCreate until a category is clicked.
     */
    Handler Typehandler = new Handler()
    {   
	   public void handleMessage(Message msg) {      
		    switch (msg.what) {               
		    case 0:
		    	addGuideList();
		    	Message message = Typehandler.obtainMessage(1);
				Typehandler.sendMessage(message);
		    	break;
		    case 1:
		    	if (mListGroup != null && mListGroup.size() != 0)
		          {
		    		count = mListGroup.get(0).getCount();
		    		updateList();
		          }
		    	break;		    	
		    }          
	   }
    };
    
    /** 添加Grid的各项内容*/
    private void addGuideList()
    { 	
    	final MovieGuideAdapter adapter = new MovieGuideAdapter((Activity) mContext,mListGroup);
    	mGuidGrid.setAdapter(adapter);	
    	mGuidGrid.setCacheColorHint(Color.TRANSPARENT);
    	
    	mGuidGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The highlight moves before the network check, so an offline click still changes
				// the selection but keeps the old content.
				adapter.changView(position);
				adapter.notifyDataSetChanged();
				if (NetworkTest()) {
					type = mListGroup.get(position).getName().toString();
					count = mListGroup.get(position).getCount();
					updateList();
				}
			}
		});
    }    
	
	/**
	 * Each call builds a fresh adapter for the current type and count. That adapter also serves as
	 * the grid's scroll listener and receives the loading overlay that is shown here.
	 */
	private void updateList()
	{
		loadingLayout.setVisibility(View.VISIBLE);
		mAdapter = new MovieClassifyAdapter(Classify.this, mContentGrid, count, type,loadingLayout);
		mContentGrid.setAdapter(mAdapter);	
		mContentGrid.setCacheColorHint(Color.TRANSPARENT);
		mContentGrid.setOnScrollListener(mAdapter);
	}
	
	/**
	 * Posts a UTF-8 form with req_type category and type 1. The body is read only on HTTP 200, and
	 * any exception leaves the result null.
	 */
	private JSONArray dopost()
	{
		String url = "http://video-search.example:8080/ciri/searchVideo";
		JSONArray object = null;
		String str = null;
	  	    
 		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();	
		
		nvps.add(new BasicNameValuePair("req_type","category"));
		nvps.add(new BasicNameValuePair("type","1"));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);							
			if (response.getStatusLine().getStatusCode() == 200) 
			{								
				str = EntityUtils.toString(response.getEntity(),"UTF-8");				
			}							
			object = new JSONArray(str);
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
	
	private void getTypeList()
	  {
	    // The list is replaced at the start, so the handler sees only the groups from this fetch.
	    mListGroup = new ArrayList();
	    JSONArray jsonArray = dopost();
	    if (jsonArray != null) {
	      int length = jsonArray.length();
	      for (int i = 0; i < length; i++) {
	    	  JSONObject entry = (JSONObject)jsonArray.opt(i);
	    	  String name = entry.optString("title");
	    	  Log.i("title", name);
	    	  String total = entry.optString("total");
	    	  mMediaGroup = new MovieGroup();
	    	  mMediaGroup.setCount(Integer.parseInt(total));
	    	  mMediaGroup.setName(name);
	          // Groups with a total of zero or less are dropped; for example, totals 12, 0 and 5
	          // keep two entries.
	          if (mMediaGroup.getCount() > 0)
	          {
	        	  mListGroup.add(mMediaGroup);
	          }
	     }
	    }
	  }
	
	/**
	 * Returns true when an active network is available; otherwise it shows a toast and returns
	 * false.
	 */
	private boolean NetworkTest()
	{
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network != null && network.isAvailable()) {
			result = true;
		}else {
			Toast.makeText(Classify.this, getResources().getString((R.string.unnetwork_info)), Toast.LENGTH_SHORT).show();
		}
		return result;
	}
    
}
