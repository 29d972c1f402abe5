/*
 * Shows a recommendation page: one featured video with a picture and title at the top, two small
 * grids beneath, and a search box whose text goes to the search screen. On creation it checks
 * connectivity and starts a worker thread that posts a recommendation request, turns the returned
 * JSON array into Movie items in mListMovie, and copies entries 1 to 6 into two sublists before
 * messaging a main-thread handler. The handler fills the top picture and both grids only when
 * results exist, then hides the loading layout. Clicking the picture or any grid item opens that
 * video for playback.
 */
package syvovio.zk.activity.movie;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.MovieRecommendAdapter;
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

public class Recommend extends Activity {
    private List<Movie> mListMovie;
    /**
     * Second to fourth results, shown in the first grid; built by the worker thread.
     */
    private List<Movie> mListMovie1;
    /**
     * Fifth to seventh results, shown in the second grid; may hold fewer or none.
     */
    private List<Movie> mListMovie2;
    private Movie mMovie;
    private PopupWindow pop;
    private GridView gridView1;
    private GridView gridView2;
    private ImageView imageView;
    private TextView textView;
    /**
     * Static so the static input method can reach the search box and an activity without an
     * instance; both are set in onCreate, which must run before input is called.
     */
    private static EditText mEditText;
    private RelativeLayout loadingLayout;
    private static Context mContext;

    Handler Typehandler = new Handler() {
        public void handleMessage(Message message) {
            // An empty list (a failed request) only hides the spinner.
            if (mListMovie.size() != 0) updateList();
            loadingLayout.setVisibility(View.GONE);  
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.movie_recommend_layout);
        mContext = Recommend.this;
        gridView1 = (GridView) findViewById(R.id.gridview1);
        gridView2 = (GridView) findViewById(R.id.gridview2);
        imageView = (ImageView)findViewById(R.id.image);
        textView = (TextView)findViewById(R.id.title);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading);
        mEditText = (EditText) findViewById(R.id.edittext);

        if (NetworkTest()) {
            getDataThread();
        } else {
            loadingLayout.setVisibility(View.GONE);
        }      
    }
  
    /**
     * Reads the search box and clears it, then either launches Search with the cleaned text and
     * hides the soft keyboard, or shows the empty-text toast.
     */
    public static void input() {
        String input = mEditText.getText().toString();
        mEditText.setText("");
        // Example: the text "  hello。" becomes "hello" once the ideographic full stop becomes a
        // space and the ends are trimmed; text of only spaces and full stops trims to empty and
        // shows the toast.
        input = input.replace('。',' ').trim();
        if (input.length() > 0) {            
            Search.launch((Activity)mContext, input);
            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the input method service is available.
            if (imm != null)
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.movie_text_null),
                    Toast.LENGTH_SHORT).show();
        }
    }
   
    private void updateList() {   	
        // updateList runs only when mListMovie is non-empty, so entry 0 exists for the top
        // picture. Example: with 5 results, the first grid gets entries 1 to 3 and the second gets
        // only entry 4; with 1 result, both grids are empty.
        updateTopImage();
        final MovieRecommendAdapter adapter1 = new MovieRecommendAdapter(Recommend.this, mListMovie1, gridView1);
        gridView1.setAdapter(adapter1);
        gridView1.setCacheColorHint(Color.TRANSPARENT);
        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // Positions index the sublist, not mListMovie: position 0 here is overall result
                // 1.
                mMovie = mListMovie1.get(position);                
                MoviePlay.launch((Activity)mContext, mMovie);
            }
        });
        final MovieRecommendAdapter adapter2 = new MovieRecommendAdapter(Recommend.this, mListMovie2, gridView2);
        gridView2.setAdapter(adapter2);
        gridView2.setCacheColorHint(Color.TRANSPARENT);
        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 here is overall result 4.
                mMovie = mListMovie2.get(position);                
                MoviePlay.launch((Activity)mContext, mMovie);
            }
        });
    }
    
    private void updateTopImage() {
    	textView.setText(mListMovie.get(0).getName());
        String imgurl = mListMovie.get(0).getImgurl();             	
        Drawable cacheImage;
        // When loadDrawable returns null, the default picture is shown; whenever the callback is
        // invoked, it sets the loaded drawable into the view found by id and skips this if that
        // view is gone.
        cacheImage = ((SyvovioApplication) getApplication()).asyncImageLoader.loadDrawable(imgurl, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                ImageView cImageView = (ImageView)findViewById(R.id.image);
                if (cImageView != null) cImageView.setImageDrawable(imageDrawable);
            }
        });
        if (cacheImage == null) {
            imageView.setImageResource(R.drawable.movie_default);
        } else {
        	imageView.setImageDrawable(cacheImage);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entry 0 is read at click time, the same entry whose title and picture are shown.
                mMovie = mListMovie.get(0);                
                MoviePlay.launch((Activity)mContext, mMovie);              
            }
        });
    }
    
    private void getDataThread() {
        // The loading layout is shown before the thread starts and hidden only by the handler.
        loadingLayout.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                getList();
                // The sublists are filled on the worker thread before the message is posted, so
                // the handler never sees them half built. Indexes 1 to 6 are read as far as the
                // results go; the message is posted even when there are none.
                if (mListMovie != null && mListMovie.size() != 0) {  
                	// entry 0 is the top image, entries 1-3 and 4-6 fill the two grids
                	mListMovie1 = new ArrayList<Movie>();
                	mListMovie2 = new ArrayList<Movie>();
                    for (int i = 1; i < 4 && i < mListMovie.size(); i++) {                        
                        mListMovie1.add(mListMovie.get(i));
                    }
                    for (int j = 4; j < 7 && j < mListMovie.size(); j++) {                        
                        mListMovie2.add(mListMovie.get(j));
                    }           
                }                
                // The message carries no data; the handler reads the fields the worker set before
                // posting it.
                Message message=Typehandler.obtainMessage(0); 
                Typehandler.sendMessage(message);
            }
        }.start();       
    }
    
    /**
     * Posts a recommend request for the movie category as a UTF-8 form; the body must be a
     * top-level JSON array. A status other than 200, a parse failure or any caught exception
     * returns null.
     */
    private JSONArray dopost() 

    {
        //创建HttpClient对象   
        JSONArray object = null;               
        String url = "http://ciri.smart-tv.cn:8080/ciri/searchVideo"; 
        DefaultHttpClient httpClient = new DefaultHttpClient();        
        HttpPost request = new HttpPost(url);        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        //添加参数 
        params.add(new BasicNameValuePair("req_type", "recommend")); 
        params.add(new BasicNameValuePair("category", "movie"));
        try {            
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));        
        HttpResponse response = httpClient.execute(request);        
        if(response.getStatusLine().getStatusCode()==200){            
            String result = EntityUtils.toString(response.getEntity(),"UTF-8");            
            object = new JSONArray(result);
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
        JSONArray packageJsonArray = null;
        JSONObject packageJsonObject = null;

        // A fresh list on every call; on a null response it stays empty and the handler only hides
        // the spinner.
        mListMovie = new ArrayList<Movie>();
        packageJsonArray = dopost();
        if (packageJsonArray != null) {
            int j = packageJsonArray.length();
            for (int i = 0; i < j; i++) {
                mMovie = new Movie();
                // Each element is cast to an object and its fields copied in; the source tag, the
                // type and the empty url are the same fixed values for every item.
                packageJsonObject = (JSONObject) packageJsonArray.opt(i);
                 String title = packageJsonObject.optString("title");
                 String poster = packageJsonObject.optString("poster");
                 String sets = packageJsonObject.optString("videoSets");
                 String director = packageJsonObject.optString("director");
                 String creditsName = packageJsonObject.optString("creditsName");       
		 mMovie.setName(title);
		 mMovie.setSource("iqiyi");
		 mMovie.setDirector(director);
		 mMovie.setActors(creditsName);
                 // optString gives "" for a missing key, so an absent, empty or non-numeric
                 // videoSets counts as one episode.
                 if (sets != null && sets.matches("\\d+")) {
                     mMovie.setTotalEpis(Integer.parseInt(sets));
                 }else {
                     mMovie.setTotalEpis(1);
                 }                 
                 mMovie.setType("cat");
                 mMovie.setUrl("");
                 mMovie.setImgurl(poster);

                mListMovie.add(mMovie);
            }
        }

        // The list is also stored in mListMovie, which getDataThread reads after this returns, so
        // the return value itself is not needed there.
        return mListMovie;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity touches that no view consumed dismiss the popup if one is showing and clear the
        // reference; returning true marks the event handled.
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
            pop = null;
        }
        return true;
    }
    

    /**
     * Returns false and shows a toast when there is no active network or it is unavailable;
     * onCreate then hides the loading layout and loads nothing.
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
