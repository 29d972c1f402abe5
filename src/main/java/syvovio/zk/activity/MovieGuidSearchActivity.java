/*
 * Searches for titles matching a keyword passed in the launching intent, lists the results and
 * opens a popup for the tapped one. onCreate validates the keyword and checks connectivity.
 * getDataThread shows a progress dialog and runs getTypeList on a worker thread, and Typehandler
 * binds the list and closes the dialog on the main thread. getTypeList builds the request with
 * httpHeader, parses the XML reply into Movie objects and picks each item's episode count and
 * description by its type id. onDestroy and the handler share progDialog as the sign that the
 * screen is still open.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.MovieGuidSearchlistAdapter;
import syvovio.zk.api.Movie;
import syvovio.zk.widget.WindowFactory;

import dalvik.system.VMRuntime;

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

public class MovieGuidSearchActivity extends Activity
{
    private ListView listview;
    private  PopupWindow  pop ;
    /**
     * Static, so it is shared by every instance of this activity. The worker thread writes it
     * while parsing, and the click handler later points it at the tapped movie.
     */
    private static  Movie mMovie; 
    /**
     * Static, so a keyword from an earlier search stays set when a later intent carries none.
     */
    private static String keyword;
    private ProgressDialog progDialog = null;
    private Boolean Dataloading = false;
    private Handler handler;
    private  List<Movie> mListMovie;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);  
        setContentView(R.layout.movie_guid_searchlist_layout);

        listview=(ListView) this.findViewById(R.id.mguid_searchlist_listview); //绑定 layout_id
        try
        {
            Bundle bundle = this.getIntent().getExtras();
            // Only a non-null extra replaces the keyword; otherwise the earlier static value is
            // kept.
            if (bundle != null && bundle.getString("keyword") != null)
            {
                keyword = bundle.getString("keyword");
            }    
            // Reached only when no search ever supplied a keyword. The warning dialog is shown,
            // the activity finishes and nothing is downloaded.
            if (keyword == null)
            {
                AlertDialog.Builder   builder=new   AlertDialog.Builder(this);
                builder.setTitle("Warning");
                builder.setMessage("key word is null");
                builder.setCancelable(true);
                builder.create().show();
                finish();
                return;
            }
            if(NetworkTest())
            {
                getDataThread(keyword);
            }
        }
        catch (Exception ex)
        {
            // Any exception from reading the intent or starting the download is only logged, and
            // the list stays unbound.
            ex.printStackTrace();
        }

    }
    /**
     * Returns true only for an active, available network. Otherwise it shows a toast, and the
     * download is never started.
     */
    private boolean NetworkTest()
    {
        boolean connected = false;
        ConnectivityManager cManager = (ConnectivityManager)MovieGuidSearchActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = cManager.getActiveNetworkInfo();  
        if ((info != null) && (info.isAvailable() == true))  
        {
            connected = true;          
        } 
        else  
        {  
            connected = false;
            Toast.makeText(MovieGuidSearchActivity.this,"未连接网络。。。", Toast.LENGTH_SHORT).show();
        }
        return connected;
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
    private void getDataThread(final String keyword)
    {
        progDialog = ProgressDialog.show(MovieGuidSearchActivity.this,  "下载影视分类", "正在下载,请稍候!");   
        // Cancelling the dialog does not stop the worker or clear progDialog, so the handler still
        // binds the results when the worker ends.
        progDialog.setCancelable(true);  
        Dataloading=true;
        new Thread() 
        {
            @Override
            public void run() 
            {
                getTypeList(keyword);
                Message message=Typehandler.obtainMessage(0);
                // The message is sent even after a failed or empty search, so the list is bound
                // with whatever was parsed, possibly nothing.
                Typehandler.sendMessage(message);                     
            }

        }.start();
    }    

    Handler    Typehandler=new   Handler()
    {
        public void handleMessage(Message msg) 
        {                   
            // The screen was closed while the search ran (onDestroy closed the dialog).
            if (progDialog == null)
                return;
            // Runs only while the dialog field is set, and only after the worker has finished
            // writing mListMovie, so the list is rebuilt from complete results.
            updateList();             

            if (progDialog != null) 
            {
                progDialog.dismiss();
                progDialog=null;
                Dataloading=false;
            }
        }
    };
    private void updateList() 
    {

        MovieGuidSearchlistAdapter adapter = new MovieGuidSearchlistAdapter(this, mListMovie);
        listview.setAdapter(adapter);
        listview.setCacheColorHint(Color.TRANSPARENT);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
             public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int i, long id)  
            { 
                // Returning true consumes long presses, so nothing else reacts to them.
                return true;

            } 
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                mMovie = mListMovie.get(i);
                int episodes = mMovie.getTotalEpis();
                Log.i("i",""+episodes);
                // A positive episode count opens the ranked-list popup and zero opens the movie
                // popup. getTypeList stores 0 for items whose count was 1 or unreadable, so those
                // items open the movie popup.
                if(episodes>0)
                {
                    WindowFactory wf = new WindowFactory(MovieGuidSearchActivity.this);
                    pop = wf.showRanglistPopWindow(MovieGuidSearchActivity.this,mMovie,view);
                }
                else if(episodes==0)
                {
                    WindowFactory wf = new WindowFactory(MovieGuidSearchActivity.this);
                    pop = wf.showMoviePopWindow(MovieGuidSearchActivity.this,mMovie,view);
                }
            }
        });
    }

    private String setParameter(String keyword)
    {
        httpHeader httphead = new httpHeader();
        Log.i("keyword",keyword);
        // The keyword is passed through Uri.encode before it goes into the query, because
        // httpHeader itself encodes nothing.
        String key = Uri.encode(keyword, "UTF-8");
        httphead.setHttpHeader("s","1");
        httphead.setHttpHeader("c","20");
        httphead.setHttpHeader("k",key);
        // For the keyword abc the suffix is &s=1&c=20&k=abc, appended after the fixed base query.
        String httpurl =  httphead.getHttpHeader();

        String url="http://search.videoportal.example/search.ashx?auth=YOUR_AUTH_KEY"+httpurl;
        Log.i("url is: ", url);
        return url;      
    }  
    private void getTypeList(String keyword)
    {
        // Replaced on every search, so results never mix with those of an earlier search.
        mListMovie = new ArrayList<Movie>();
        try 
        {
            String headerurl = this.setParameter(keyword);
            
            HttpGet request = new HttpGet(headerurl);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);
            InputStream in = response.getEntity().getContent();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(in);
            Element root = doc.getDocumentElement();
            NodeList nodes = root.getElementsByTagName("v");
            if(nodes.getLength()==0 ||nodes==null)
            {
                // An empty result needs its toast shown through a main-looper Handler, because
                // this code runs on the worker thread. mListMovie stays empty, and the list is
                // bound with no rows.
                handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){
                    public void run() 
                    {
                        Toast.makeText(MovieGuidSearchActivity.this, "未搜索到相关内容", Toast.LENGTH_LONG).show();
                    }
                });
                }
            else
            {
            for (int i = 0; i < nodes.getLength(); i++)
            {

                mMovie = new Movie();

                Element elements = (Element) nodes.item(i);

                Element vid = (Element) elements.getElementsByTagName("vid").item(0);
                mMovie.setId(vid.getFirstChild().getNodeValue());
                //remember type
                Element type = (Element) elements.getElementsByTagName("type").item(0);
                mMovie.setType(type.getFirstChild().getNodeValue());
                // tid drives every choice below: which tag holds the episode count, how the
                // description is built and whether the item is kept at all.
                String tid = mMovie.getType();
                
                Element title = (Element) elements.getElementsByTagName("title").item(0);
                mMovie.setName(title.getFirstChild().getNodeValue());
                Log.i("title",mMovie.getName());
                //get  episode
                // these types give their episode count in total_state, the others in state
                String episodesTag = tid.equals("500")||tid.equals("4")||tid.equals("210207")||tid.equals("75399") ? "total_state" : "state";
                Element episodes = (Element) elements.getElementsByTagName(episodesTag).item(0);
                try 
                {
                    // A count of 1 is stored as 0, so the click handler treats the item like a
                    // single film, while 24 stays 24. A missing tag or non-numeric text falls into
                    // the catch and also gives 0.
                    if (Integer.parseInt(episodes.getFirstChild().getNodeValue()) == 1)
                    {
                        mMovie.setTotalEpis(0);
                    }
                    else
                    {
                        mMovie.setTotalEpis(Integer.parseInt(episodes.getFirstChild().getNodeValue()));
                    }
                } 
                catch (Exception e) 
                {
                    mMovie.setTotalEpis(0);
                }    

                //get state

                String desc;
                // Types 2 and 3 describe progress as 更新至第N集 built from state, and types 4 and 500
                // use the state text unchanged. A missing or empty state element lands in the
                // catch and gives 未知.
                if(tid.equals("3")||tid.equals("2")||tid.equals("4")||tid.equals("500"))
                {
                    Element state = (Element) elements.getElementsByTagName("state").item(0);
                    try
                    {
                        if(tid.equals("2")||tid.equals("3"))
                        {
                            desc = "更新至第"+state.getFirstChild().getNodeValue()+"集";
                            mMovie.setDesc(desc);
                        }
                        else if(tid.equals("4")||tid.equals("500"))
                        {
                            desc = (state.getFirstChild().getNodeValue());
                            mMovie.setDesc(desc);
                        }
                    } catch (Exception e)
                    {
                        mMovie.setDesc("未知");
                    }

                }
                // The exact negation of the previous condition, so each item gets its description
                // from exactly one branch. Here the mark value gets 分 appended, so 8.5 becomes
                // 8.5分, and a missing mark gives 未知.
                if(!tid.equals("3")&&!tid.equals("2")&&!tid.equals("4")&&!tid.equals("500"))
                {
                    Element mark = (Element) elements.getElementsByTagName("mark").item(0);
                    try
                    {
                        desc = mark.getFirstChild().getNodeValue()+"分";
                        Log.i("desc",desc);
                    } catch (Exception e)
                    {
                        desc = "未知";
                    }
                    mMovie.setDesc(desc);
                }
                // Items of type 75099 are fully parsed but never added to the results.
                if(!tid.equals("75099"))
                {
                    mListMovie.add(mMovie);
                }
            }
            }
        }
        catch (IOException e)
        {            
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            // A parse failure returns with the items added so far. The worker still sends its
            // message afterwards, so those items are shown.
            return;
        } 
        catch (ParserConfigurationException e) 
        {
            e.printStackTrace();
        }

    }
    @Override
    protected void onDestroy()
    {
        // Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
        // Clearing the field tells Typehandler to ignore a result that arrives later.
        if (progDialog != null)
        {
            progDialog.dismiss();
            progDialog = null;
        }
        super.onDestroy();
    }
    /**
     * Accumulates query parameters. Each setHttpHeader call appends &name=value to the suffix in
     * call order, with no encoding, which is why setParameter encodes the keyword first.
     */
    class httpHeader
    {
        private String header = "";
        public httpHeader()
        {
            header = "";
        }
        void setHttpHeader(String name, String value)
        {
            this.header = this.header +"&"+ name+"="+value;
        }
        String getHttpHeader()
        {
            return header;
        }
    }
}
