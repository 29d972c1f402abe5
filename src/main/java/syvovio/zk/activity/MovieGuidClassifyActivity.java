/*
 * A child screen, shown inside MovieGuidActivity's container, that lists movie categories. When a
 * network is available, onCreate starts a background thread that fetches an XML list over HTTP,
 * parses each "type" element into a MovieGroup and posts a message. The handler then fills the
 * ListView on the UI thread and dismisses the progress dialog. Clicking a category replaces the
 * host container with MovieGuidClassifyClickActivity, using the group and container that the
 * static launch stored earlier.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.MovieGuidClassifyAdapter;
import syvovio.zk.api.MovieGroup;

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

public class MovieGuidClassifyActivity extends Activity{
	private ListView listview;
    /**
     * mMediaGroup is the last clicked category; group is reused as scratch while the XML is
     * parsed.
     */
    public MovieGroup mMediaGroup,group;
    private List<MovieGroup> mListGroup;
    private ProgressDialog progDialog = null;
    /**
     * True from the start of the download until the handler dismisses the dialog.
     */
    private Boolean Dataloading = false;
    public static ActivityGroup activitGroup;
	public static RelativeLayout relative;
    /**
     * Only stores the references used by item clicks; it does not start the activity itself.
     */
    static public void launch(Context context, ActivityGroup ag,RelativeLayout vg){
		activitGroup = ag;
		relative = vg;
	}
	/**
	 * Returns true only when an active network exists and is available; otherwise it shows a toast
	 * and onCreate skips loading, so the list stays empty.
	 */
	private boolean NetworkTest() {  
	//检测网络连接  
	        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);   
	        NetworkInfo info = cManager.getActiveNetworkInfo();   
	        if (info != null && info.isAvailable()) {      
	            return true;   
	        }else{      
	           Toast.makeText(this,"未连接网络。。。",Toast.LENGTH_SHORT).show(); 
	            return false;   
	        }
	    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   VMRuntime.getRuntime().setTargetHeapUtilization(((SyvovioApplication)getApplication()).TARGER_HEAP_UTILIZATION);
		   setContentView(R.layout.movie_guid_classify_layout);
		   listview = (ListView)findViewById(R.id.mguid_classify_listview);
		        if(NetworkTest()){
				   getDataThread();
		        }
		  }
	    private void getDataThread() {
	    	progDialog = ProgressDialog.show(this, "下载影视分类", "正在下载,请稍候!");
	    	// Cancelable, so the user can dismiss it early; the handler still fills the list when
	    	// the thread finishes.
	    	progDialog.setCancelable(true);
	    	Dataloading = true;	    	
			// Network I/O and parsing run off the UI thread; mListGroup is only handed to the
			// adapter after the message arrives.
			new Thread() {
				public void run() {
					getTypeList();
					Message message = Typehandler.obtainMessage(0);
					Typehandler.sendMessage(message);
				}
			}.start();
		}
	    private void updateList(){
	    	MovieGuidClassifyAdapter adapter = new MovieGuidClassifyAdapter(this, mListGroup);	
		    listview.setAdapter(adapter);
		    listview.setCacheColorHint(Color.TRANSPARENT);
		    listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    				@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								                 View view,int position, long id) {
							return false;
						}
					});
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick( AdapterView<?> parent, View view,
							                  int position, long id) {
						// The position indexes mListGroup directly, matching the order of the
						// adapter built from the same list.
						mMediaGroup = mListGroup.get(position);
						    relative.removeAllViews();
					    	Log.i("mMediaGroup.getCount()", String.valueOf(mMediaGroup.getCount()));
					    	Log.i("String.valueOf(mMediaGroup.getId())", String.valueOf(mMediaGroup.getId()));
					    	// Passes the category's count and id to the click screen's static
					    	// launch before that screen is started in the host container.
					    	MovieGuidClassifyClickActivity.launch(MovieGuidClassifyActivity.this,mMediaGroup.getCount(),String.valueOf(mMediaGroup.getId())); 
					    	    relative.addView(activitGroup.getLocalActivityManager().startActivity("ranglist", 
							  new Intent(MovieGuidClassifyActivity.this,MovieGuidClassifyClickActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
					}
					});    	
	    }
    	/**
    	 * Builds a new list on every call; after an IO or parser error, whatever was added so far
    	 * is kept and still shown. Each type needs tid, name and count children with text, or a
    	 * NullPointerException ends the thread before the message is sent.
    	 */
    	private void getTypeList(){
    		mListGroup = new ArrayList<MovieGroup>();
    		try{   
    			String headerurl = setParameter();
    			HttpGet request = new HttpGet(headerurl);
    			HttpClient client = new DefaultHttpClient();
    			HttpResponse response = client.execute(request);
    			InputStream in = response.getEntity().getContent();
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    			DocumentBuilder db = dbf.newDocumentBuilder();
    			Document dom = db.parse(in);
    			Element root = dom.getDocumentElement();
                NodeList nodes = root.getElementsByTagName("type");
                for (int i = 0; i < nodes.getLength(); i++) {
                	group = new MovieGroup();
                	Element elements = (Element) nodes.item(i);
                	Element tid = (Element)elements.getElementsByTagName("tid").item(0);
                	group.setId(tid.getFirstChild().getNodeValue());
                	Element name = (Element) elements.getElementsByTagName("name").item(0);
                	group.setName(name.getFirstChild().getNodeValue());
                	Element count = (Element) elements.getElementsByTagName("count").item(0);
                	group.setCount(Integer.parseInt(count.getFirstChild().getNodeValue()));
                	// The description uses the raw count text, so a count of "12" becomes "共有12部".
                	group.setDesc("共有"+count.getFirstChild().getNodeValue()+"部");   
                   // The category whose tid is 75099 is left out of the list.
                   if(!group.getId().equals("75099")){
                	 mListGroup.add(group);
                    }
                  }
    		}catch(IOException e){
    			e.printStackTrace();
    		}catch (SAXException e) {
    		}catch (ParserConfigurationException e) {
    			e.printStackTrace();
    			e.printStackTrace();
    		}

    	}
    	/**
    	 * Created as a field initializer during construction on the main thread, so handleMessage
    	 * runs on the UI thread, where updateList may touch views.
    	 */
    	Handler Typehandler = new Handler() {
    		public void handleMessage(Message msg) {
    			updateList();	
    			if (progDialog != null) {
    				progDialog.dismiss();
    				progDialog = null;
    				Dataloading = false;
    			}
    		}
    	};
    	private String setParameter(){
    		//设置http头的参数以用于发送http请求
    		httpHeader httphead = new httpHeader();
    		String httpurl = httphead.getHttpHeader();
	    	String url = "http://vod.example/types-ex.ashx?auth=YOUR_AUTH_TOKEN" + httpurl;
    		Log.i("url is: ", url);
    		return url;
    	}
    	/**
    	 * Builds a query-string suffix: each setHttpHeader call appends "&name=value" without
    	 * encoding, so setting a=1 and then b=2 gives "&a=1&b=2".
    	 */
    	class httpHeader {    
    		private String header = "";    
    		public httpHeader(){    
    			header = "";    
    		}    
    		void setHttpHeader(String name ,String value){    
    			header += "&"+name+"="+value; 
    		}    
    		String getHttpHeader(){    
    			return header;    
    		} 
    	}}
