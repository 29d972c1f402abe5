/*
 * Downloads a ranked list of titles as XML, shows it in a list and opens a popup for the tapped
 * title. onCreate checks connectivity first. getDataThread then shows a progress dialog and runs
 * getTypeList on a new thread, which builds mListMovie from the response. When that thread
 * finishes, it sends a message to Typehandler. Typehandler runs on the main thread, binds the list
 * through updateList and closes the dialog. The worker writes mListMovie and the main thread reads
 * it only after that message, so the message is what orders the two.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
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
import syvovio.zk.adapter.MovieGuidRanglistAdapter;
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

public class MovieGuidRanglistActivity extends Activity
{
    private ListView listview;
    private  PopupWindow  pop ;
    private  Movie mMovie; 
    private ProgressDialog progDialog = null;
    /**
     * Set to true while a download is running and back to false once the handler has closed the
     * dialog.
     */
    private Boolean Dataloading = false;
    
    private  List<Movie> mListMovie;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);    
        VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);  
        setContentView(R.layout.movie_guid_ranglist_layout);  
        listview=(ListView) this.findViewById(R.id.mguid_ranglist_listview);
        if(NetworkTest())
        {
            getDataThread();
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
    /**
     * Reports a network only when an active one exists and says it is available. On failure it
     * shows a toast, and onCreate never starts the download.
     */
    private boolean NetworkTest()
    {
        boolean connected = false;
        ConnectivityManager cManager = (ConnectivityManager)MovieGuidRanglistActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo info = cManager.getActiveNetworkInfo();  
        if ((info != null) && (info.isAvailable() == true))  
        {
            connected = true;          
        } 
        else  
        {  
            connected = false;
            Toast.makeText(MovieGuidRanglistActivity.this,"未连接网络。。。", Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
    private void getDataThread()
    {
        progDialog = ProgressDialog.show(MovieGuidRanglistActivity.this,
                "下载影视分类", "正在下载,请稍候!");   
        // The user may cancel the dialog, but the download keeps running. Cancelling does not
        // clear progDialog, so the handler still binds the list and dismisses it when the download
        // ends.
        progDialog.setCancelable(true);  
        Dataloading=true;
        new Thread() 
        {
            @Override
            public void run() 
            {
                getTypeList();
                // The message is sent even when getTypeList failed. The list is then bound with
                // whatever items were parsed, possibly none.
                Message message=Typehandler.obtainMessage(0);
                Typehandler.sendMessage(message);                     
            }

        }.start();
    }    

    /**
     * Created during construction on the main thread, so it belongs to the main looper and
     * handleMessage may touch the views.
     */
    Handler    Typehandler=new   Handler()
    {
        public void handleMessage(Message msg) 
        {                   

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
        // Adapter positions map one to one onto mListMovie, which the click handler relies on when
        // it indexes the list.
        MovieGuidRanglistAdapter adapter = new MovieGuidRanglistAdapter(this, mListMovie);
        listview.setAdapter(adapter);
        listview.setCacheColorHint(Color.TRANSPARENT);

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int i, long id)  
            { 
                // Returning false leaves long presses unconsumed.
                return false;

            } 
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                mMovie = mListMovie.get(i);
                WindowFactory wf = new WindowFactory(MovieGuidRanglistActivity.this);
                // The popup is kept in pop so that a later touch outside the list can dismiss it.
                pop = wf.showRanglistPopWindow(MovieGuidRanglistActivity.this,mMovie,view);
            }
        });
    }


    private String setParameter()
    {
        httpHeader httphead = new httpHeader();
        // Nothing is ever added to this httpHeader, so the suffix is empty and the request uses
        // the fixed query string alone.
        String httpurl =  httphead.getHttpHeader();
        String url="http://vod.videoportal.example/list.api?auth=YOUR_AUTH_KEY&type=2&order=t&rankingspan=day&c=5&s=1"+httpurl;
        Log.i("url is: ", url);
        return url;      
    }  



    private void getTypeList()
    {

        // A fresh list replaces the previous one on every download, so repeated downloads never
        // append to old results.
        mListMovie = new ArrayList<Movie>();
        try
        {
            String headerurl = this.setParameter();


            HttpGet request = new HttpGet(headerurl);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);
            InputStream in = response.getEntity().getContent();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(in);
            Element root = doc.getDocumentElement();
            // Each v element in the reply becomes one Movie, in document order.
            NodeList nodes = root.getElementsByTagName("v");

            for (int i = 0; i < nodes.getLength(); i++)
            {

                mMovie = new Movie();


                Element elements = (Element) nodes.item(i);

                Element vid = (Element) elements.getElementsByTagName("vid").item(0);
                mMovie.setId(vid.getFirstChild().getNodeValue());


                Element title = (Element) elements.getElementsByTagName("title").item(0);
                mMovie.setName(title.getFirstChild().getNodeValue());

                Element state = (Element) elements.getElementsByTagName("state").item(0);
                mMovie.setEpisodeState(state.getFirstChild().getNodeValue());             
                // The same state text feeds three fields. For a state of 12, the movie gets
                // episode state "12", a total of 12 episodes and the description 更新至第12集.
                mMovie.setTotalEpis(Integer.parseInt(state.getFirstChild().getNodeValue()));
                mMovie.setDesc("更新至第"+state.getFirstChild().getNodeValue()+"集");

                mListMovie.add(mMovie);
            }
        }
        catch (IOException e)
        {            
            // An I/O failure is only logged, and mListMovie keeps whatever was added before it. A
            // SAXException ends the method the same way but without a log.
            e.printStackTrace();
        }
        catch (SAXException e)
        {
        } 
        catch (ParserConfigurationException e) 
        {
            e.printStackTrace();
        }

    }
    
    /**
     * Builds a query-string suffix. Every setHttpHeader call appends &name=value, so setting s to
     * 1 and then c to 20 yields &s=1&c=20. Values are appended exactly as given, with no encoding.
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
