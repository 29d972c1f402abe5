/*
 * Shows a list of movies for one category. The type id and movie count are handed in beforehand
 * through the static launch method. launch stores its arguments in static fields, so it has to run
 * before the activity is created. onCreate then checks connectivity and, only when a network is
 * available, builds a MovieGuidClassifyClickAdapter that serves as both the list's adapter and its
 * scroll listener. Any touch the list does not consume closes an open popup.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.MovieGuidClassifyClickAdapter;
import syvovio.zk.api.Movie;

import dalvik.system.VMRuntime;

import java.util.List;

public class MovieGuidClassifyClickActivity extends Activity
{

    private  Movie mMovie; 
    private  PopupWindow  pop ;
    public ListView listView;
    private MovieGuidClassifyClickAdapter adapter;
    /**
     * Static, so the values written by launch are still there when this activity is created. They
     * stay set for later instances until launch runs again.
     */
    private static  String tid;
    private static int count;
    private ProgressDialog progDialog = null;
    private Boolean Dataloading = false;
    private static Context mContext;
    
    private  List<Movie> mListMovie;
    
    /**
     * Returns true only when an active network exists and reports itself available. Otherwise it
     * shows a short toast and returns false, and onCreate then skips loading entirely.
     */
    private boolean NetworkTest()
    {
        boolean connected = false;
        ConnectivityManager cManager = (ConnectivityManager)MovieGuidClassifyClickActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = cManager.getActiveNetworkInfo();  
        if ((info != null) && (info.isAvailable() == true))  
        {
            connected = true;          
        } 
        else  
        {  
            connected = false;
            Toast.makeText(MovieGuidClassifyClickActivity.this,"未连接网络。。。", Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
    
    public static  void launch(Context context,int  movieCount,String typeId)
    {
        mContext =context;
        tid=typeId;
        count=movieCount;
        Log.i("tid", tid);
        Log.i("count", ""+count);   
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);  
        setContentView(R.layout.movie_guid_classifyclick_layout);  
        listView=(ListView) this.findViewById(R.id.mguid_classify_listview);
        
        if(NetworkTest())
        {
            updateList();  
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
            if(pop != null && pop.isShowing()){
                pop.dismiss();
                pop = null;
            }    
        return true;
    }
    private void updateList() 
    {
        // Any earlier adapter gets Invalid called on it before it is replaced. On the first call
        // adapter is still null, so this step is skipped.
        if(adapter!=null)
        {
            adapter.Invalid();
        }
        // The adapter receives the list view itself, along with the static tid and count set by
        // launch and a loading row layout.
        adapter =new MovieGuidClassifyClickAdapter(this, listView, tid, count,R.layout.loading);
        listView.setAdapter(adapter);
        listView.setCacheColorHint(Color.TRANSPARENT);    
        
        // The same adapter object also receives the list's scroll events, so it can react to the
        // scroll position as well as supply rows.
        listView.setOnScrollListener(adapter);
    }    
}
