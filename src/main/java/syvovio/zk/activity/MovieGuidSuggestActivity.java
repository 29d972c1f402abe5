/*
 * Shows one recommended movie fetched from a remote XML list. When a network is available,
 * onCreate shows a progress dialog and starts a worker thread: getTypeList downloads the list,
 * parses the first v element into mMovie, and then posts a message to Typehandler. The handler
 * runs on the UI thread and either fills the name, duration, director, actor and picture views, or
 * reports failure. mMovie is the state shared between the thread and the handler, and null there
 * means the parse failed. When the application reports a TV connection, touching the picture opens
 * a play-location popup held in the static pop; a touch on the activity or onDestroy closes it.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.Movie;
import syvovio.zk.util.AsyncImageLoader;
import syvovio.zk.widget.WindowFactory;

import com.zalnera.android.player.PlayCodeUtil;

import dalvik.system.VMRuntime;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/***
 * 每日推荐影片
 */
public class MovieGuidSuggestActivity extends Activity {

    private ImageView vv_player;
    private TextView tv_first;
    private TextView tv_next;
    private TextView tv_duration;
    private TextView tv_director;
    private TextView tv_actors;
    /**
     * Static, so one popup reference is shared by every instance of this activity and outlives any
     * single one.
     */
    static PopupWindow pop;
    private WindowFactory wf;

    private Movie mMovie;
    private ProgressDialog progDialog = null; // 进度条
    private Handler handler;

    /**
     * Returns true only when an active network exists and reports itself available. Otherwise it
     * shows a toast and returns false, and onCreate then skips the download.
     */
    private boolean NetworkTest() {
        boolean test = false;
        ConnectivityManager MyConnectivity = (ConnectivityManager) this.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo info = MyConnectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable())
            test = true;
        else
            Toast.makeText(this, "未连接网络。。。", Toast.LENGTH_SHORT).show();
        return test;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VMRuntime.getRuntime()
                .setTargetHeapUtilization(
                        ((SyvovioApplication) getApplication()).TARGER_HEAP_UTILIZATION);
        setContentView(R.layout.movie_guid_suggest_layout);
        vv_player     = (ImageView) this.findViewById(R.id.vv_player);
        tv_first      = ( TextView) this.findViewById(R.id.mguid_tv_mname_first);
        tv_next       = ( TextView) this.findViewById(R.id.mguid_tv_mname_next);
        tv_duration   = ( TextView) this.findViewById(R.id.mguid_tv_duration);
        tv_director   = ( TextView) this.findViewById(R.id.mguid_director);
        tv_actors     = ( TextView) this.findViewById(R.id.mguid_actors);
        wf            = new WindowFactory(this);

        // isConnected is read once here, so a TV connection made after creation does not make the
        // picture touchable until the activity is created again.
        if(((SyvovioApplication) getApplication()).isConnected) {
            this.vv_player.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes the event, so the activity's onTouchEvent, which
                    // closes the popup, does not receive touches on the picture.
                    pop = wf.showPlayLocationWindow(MovieGuidSuggestActivity.this, mMovie, vv_player);
                    return true;
                }
            });
        }
        else
            Toast.makeText(MovieGuidSuggestActivity.this, "请先连接电视", Toast.LENGTH_SHORT).show();

        // With no network no dialog or thread is started, and the views keep their layout
        // defaults.
        if(NetworkTest()){
            getDataThread();
        }
    }

    /**
     * Built in a field initializer on the main thread, so handleMessage runs on the UI thread; the
     * message's what value is not inspected.
     */
    Handler Typehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { // 定义一个Handler，用于处理下载线程与UI间通讯
            // mMovie stays null when the download or the parse failed.
            if (mMovie != null) {
                // FindCharactors splits the name into its first character and the rest. For
                // example "Avatar" gives "A" here and "vatar" below.
                tv_first.setText(FindCharactors(mMovie.name)[0]);
                tv_next.setText(FindCharactors(mMovie.name)[1]);
                tv_duration.setText(mMovie.duration);
                tv_director.setText(mMovie.getDirector());
                tv_actors.setText(mMovie.getActors());
                AsyncImageLoader asyncImageLoader = ((SyvovioApplication) getApplication()).asyncImageLoader;
                // A drawable returned at once is shown below. The callback, when the loader
                // invokes it, finds the picture view again by id and replaces its image.
                Drawable drawable = asyncImageLoader.loadDrawable(mMovie.getImgurl(),
                        new AsyncImageLoader.ImageCallback() {

                            @Override
                            public void imageLoaded(Drawable imageDrawable,String imageUrl) {
                                ImageView imageViewByTag = (ImageView) MovieGuidSuggestActivity.this.findViewById(R.id.vv_player);
                                if (imageViewByTag != null) {
                                    imageViewByTag.setImageDrawable(imageDrawable);
                                }
                            }
                        });

                // Falls back to the bundled placeholder when the loader has no drawable to return
                // yet.
                if (drawable == null) {
                    vv_player.setImageResource(R.drawable.iv_mguid_pic);
                } else {
                    vv_player.setImageDrawable(drawable);
                }

                if (progDialog != null) { // 下载完成，取消进度条
                    progDialog.dismiss();
                    progDialog = null;
                }
            } else if (progDialog != null) { // 下载失败
                progDialog.dismiss();
                progDialog = null;
                Toast.makeText(MovieGuidSuggestActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * name must have at least one character; substring(0,1) throws on an empty string. A
     * one-character name gives that character and "".
     */
    private String[] FindCharactors(String name){
        String[] parts = new String[2];
        parts[0] = name.substring(0,1);
        parts[1] = name.substring(1,name.length());
        return parts;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(pop !=null && pop.isShowing()){
            pop.dismiss();
            pop = null;
        }
        return true;
    }

    private void getDataThread() {
        // The dialog is assigned before the thread starts, so the handler always finds it set
        // unless it was already dismissed.
        progDialog = ProgressDialog.show(this, "下载影视分类", "正在下载,请稍候!"); // 开启进度条
        progDialog.setCancelable(true); // 设置可以用“Back”键中断对话框
        new Thread() { // 开启线程下载
            @Override
            public void run() {
                getTypeList(); // 下载具体内容
                // The message is sent whether getTypeList succeeded or not; the handler tells the
                // two apart by mMovie.
                Message msg = Typehandler.obtainMessage(0);
                Typehandler.sendMessage(msg); // 向UI主线程发送消息，告诉主线程去更新界面
            }

        }.start();
    }
    /**
     * Appends "&name=value" pairs to an initially empty string. For example, ("a","1") then
     * ("b","2") yields "&a=1&b=2".
     */
    class httpHeader{
        private String header = "";
        public httpHeader() {
            super();
            this.header = "";
        }
        void setHttpHeader(String name,String value){
            this.header = header + "&" + name + "=" + value;
        }
        String getHttpHeader(){return header ;}
    }
    private String setParameter(){
        httpHeader httphead = new httpHeader();
        // No pairs are added, so httpurl is empty and the URL ends with the s parameter.
        String httpurl = httphead.getHttpHeader();
        String url = "http://vod.150hi.com/list.api?auth=YOUR_AUTH_KEY" +
                      "&type=" + "1"+
                       "&order=" +"n"+
                        "&c=" + "1"+
                         "&s=" +"1"+
                                    httpurl;
        Log.i("url is: ", url);
        return url;
    }
    /**
     * Runs on the worker thread and writes mMovie, which the handler reads only after this
     * method's message arrives.
     */
    private void getTypeList() {

        try {
            final String headerurl = setParameter();
            HttpGet request = new HttpGet(headerurl);
            HttpClient client = new DefaultHttpClient();
            /*
			 * 获得服务器返回的消息
			 */
            InputStream in = client.execute(request).getEntity().getContent();
            /*
			 * 新建DocumentBuilderFactory实例；根据上面得到的服务端数据流，构造一个新的DocumentBuilder对象；
			 * 解析根据文件内容构造一个新的Document对象；
			 */
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            // Parse errors surface as SAXException, and stream errors as IOException; both happen
            // before mMovie is assigned.
            org.w3c.dom.Document doc = docBuilder.parse(in);
            /*
			 * 获取根元素
			 */
            Element root = doc.getDocumentElement();
            /*
			 * 获取 v 节点列表
			 */
            NodeList categoryNodeList = root.getElementsByTagName("v");
            // Assigned before any field is read. If a later step throws, the RuntimeException
            // catch resets it to null, so the handler never shows a half-filled movie.
            mMovie = new Movie();
            /*
			 * 只取第一个 v 节点
			 */
            {
                // item(0) is null when the reply has no v element, and the next call on category
                // then throws NullPointerException, which is caught below.
                Element category = (Element) categoryNodeList.item(0);
                /*
				 * 获得播放链接
				 */
                Element item_playlink = (Element) category.getElementsByTagName("playlink").item(0);
                // playlink, title and duration must each be present and have a text child; a
                // missing one ends the parse in the RuntimeException catch below.
                String value = item_playlink.getFirstChild().getNodeValue();
                // The raw playlink text is converted by the helper before being stored as the
                // movie URL.
                String playlink = PlayCodeUtil.getVideoUrlStr(value);
                mMovie.setUrl(playlink);
                /*
				 * 获得影视名字
				 */
                Element item_title = (Element) category.getElementsByTagName("title").item(0);
                String title = item_title.getFirstChild().getNodeValue();
                mMovie.setName(title);
                Log.i("title",mMovie.getName());
                /*
				 * 获得影视播放时长
				 */
                Element duration = (Element) category.getElementsByTagName("duration").item(0);
                String value_duration = duration.getFirstChild().getNodeValue();
                // Round-trips through int to normalize the text, so "0095" becomes "95". Input
                // such as "95.5" or " 95" throws NumberFormatException, which fails the whole
                // parse.
                mMovie.setDuration(String.valueOf(Integer.parseInt(value_duration)));
                /*
				 * 获得导演
				 */
                Element director = (Element) category.getElementsByTagName("director").item(0);
                // director is optional: an absent element leaves it unset, and a present but empty
                // one (no text child) throws inside the try and falls back to "未知". act below
                // works the same way.
                if (director != null) {
                    String director_str;
                    try{
                        director_str = director.getFirstChild().getNodeValue();
                    }catch(Exception e){
                        director_str = "未知";
                    }
                    mMovie.setDirector(director_str);
                }
                /*
				 * 获得演员
				 */
                Element act = (Element) category.getElementsByTagName("act").item(0);
                if (act != null) {
                    String act_str;
                    try{
                        act_str = act.getFirstChild().getNodeValue();
                    }catch(Exception e){
                        act_str = "未知";
                    }
                    mMovie.setActors(act_str);
                }
                /*
				 * 获取影视图像
				 */
                Element imgurl = (Element) category.getElementsByTagName("imgurl").item(0);
                // An imgurl element with no text child stores an empty URL rather than failing the
                // parse.
                if (imgurl != null) {
                    String img_str;
                    try{
                        img_str = imgurl.getFirstChild().getNodeValue();
                    }catch(Exception e){
                        img_str = "";
                    }
                    mMovie.setImgurl(img_str);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (RuntimeException e) { // a reply without its v, playlink, title or a whole-number duration
            e.printStackTrace();
            mMovie = null;
        }
    }
    @Override
    protected void onDestroy() {
        // Closes a popup still showing and clears the static reference, so a later instance does
        // not find this activity's window.
        if(pop != null && pop.isShowing()){
            Log.i("guanbi","guanbi");
            pop.dismiss();
            pop = null;
        }
        super.onDestroy();
    }
}
