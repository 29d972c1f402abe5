/*
 * Lists the movies held in HomeActivity's static play list and opens a popup for the one the user
 * taps. The list is read straight from HomeActivity.mPlayList, so it must be filled before this
 * screen opens. When it is null, only a toast is shown and no adapter is set. The kind of popup
 * depends on the tapped movie's total episode count, and any touch the list does not consume
 * closes the current popup.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.MovieGuidPlayListAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.WindowFactory;

import dalvik.system.VMRuntime;

import java.util.ArrayList;

public class MovieGuidPlaylistActivity extends Activity
{
    private ListView listview;
    private  PopupWindow  pop ;
    private  Movie mMovie; 
    private ArrayList<Movie> mListMovie;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.movie_guid_playlist_layout);

        listview=(ListView) this.findViewById(R.id.mguid_playlist_listview); //绑定 layout_id
        if(HomeActivity.mPlayList!=null)
        {
            MovieGuidPlayListAdapter adapter = new MovieGuidPlayListAdapter(this, HomeActivity.mPlayList);
            listview.setAdapter(adapter);
            listview.setCacheColorHint(Color.TRANSPARENT);

            // Returning false leaves long presses unconsumed, so the list treats them as if no
            // listener were set.
            listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int i, long id)  
                { 
                    return false;

                } 
            });
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    // The position indexes the same list the adapter was built from, so each
                    // position matches the tapped row.
                    mMovie = HomeActivity.mPlayList.get(i);
                    int episodes = mMovie.getTotalEpis();
                    // A positive count opens the series playlist popup and zero opens the
                    // single-movie one. A negative count opens nothing and leaves pop unchanged.
                    if(episodes>0)
                    {
                        WindowFactory wf = new WindowFactory(MovieGuidPlaylistActivity.this);                     
                        pop = wf.showPlaylistPopWindow(MovieGuidPlaylistActivity.this,mMovie,view);
                    }
                    else if(episodes==0)
                    {
                        WindowFactory wf = new WindowFactory(MovieGuidPlaylistActivity.this);                     
                        pop = wf.showMoviePlayListWindow(MovieGuidPlaylistActivity.this,mMovie,view);
                    }
                }
            });
        }
        else
        {
            Toast.makeText(MovieGuidPlaylistActivity.this, "播放列表为空", Toast.LENGTH_SHORT).show(); 
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // pop is cleared after dismissing, so a later touch does not try to dismiss the same popup
        // again.
        if(pop != null && pop.isShowing()){
            pop.dismiss();
            pop = null;
        }    
        return true;
    }

}
