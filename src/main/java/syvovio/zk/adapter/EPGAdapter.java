/*
 * Binds a list of channel guide entries to rows that show the channel name, its first two
 * programme entries, a logo fetched through the application's shared image loader, and a play
 * button. Each entry's chIsPlaying string marks the playing channel with "1". A button click sends
 * a PLAY request and moves the mark through changIsPlay. OutChangIsPlay moves the mark when the
 * playing channel is reported from outside. Both paths end in notifyDataSetChanged, so getView
 * redraws the indicator and button background from the flag.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.activity.epg.EpgRequset;
import syvovio.zk.api.DtvEPG;
import syvovio.zk.api.DtvPrEPG;
import syvovio.zk.util.AsyncImageLoader;
import syvovio.zk.util.HanyuPinyin;

import java.util.ArrayList;
import java.util.List;

public class EPGAdapter extends ArrayListAdapter<DtvEPG>{
	private ListView mListView;
	/**
	 * Copies the caller's references into a fresh list, so later adds or removes on dtvList do not
	 * change the rows, but the DtvEPG objects are shared and their playing flags are changed in
	 * place.
	 */
	public EPGAdapter(Activity context, final List<DtvEPG> dtvList,ListView listView){
		super(context);
		mContext = context;
		mListView = listView;

		mList = new ArrayList<DtvEPG>();

    	mList.addAll(dtvList);
	}
	
	/**
	 * Inflates a row and caches its child views in a ViewHolder only when no recycled view is
	 * given; recycled rows reuse the holder kept in the view tag.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			convertView=mContext.getLayoutInflater().inflate(R.layout.epg_item, null);
			holder = new ViewHolder();

			holder.mChName = (TextView) convertView.findViewById(R.id.title);
			holder.mPrName1 = (TextView) convertView.findViewById(R.id.now_play1);
			holder.mPrName2 = (TextView) convertView.findViewById(R.id.now_play2);
			holder.mChImg = (ImageView) convertView.findViewById(R.id.image);
			holder.mIsPlay = (ImageView) convertView.findViewById(R.id.isplay);
			holder.mButton = (Button) convertView.findViewById(R.id.play);
			
			
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		//获取主节点信息
		holder.mChName.setText(mList.get(position).getChName());
		// Each entry must carry at least two programme slots; a null slot leaves that line blank
		// instead of showing a time.
		if(mList.get(position).getPrList().get(0)!=null){
			holder.mPrName1.setText(creatPrName(mList.get(position).getPrList().get(0)));
		}else{
			holder.mPrName1.setText("");
		}
		if(mList.get(position).getPrList().get(1)!=null){
			holder.mPrName2.setText(creatPrName(mList.get(position).getPrList().get(1)));
		}else{
			holder.mPrName2.setText("");
		}
		// Only the exact string "1" counts as playing; any other value gives the default button
		// with no indicator.
		if(mList.get(position).getChIsPlaying().equals("1")){
			holder.mIsPlay.setVisibility(View.VISIBLE);
			holder.mButton.setBackgroundResource(R.drawable.epg_play_focuse);
		}else{
			holder.mIsPlay.setVisibility(View.GONE);
			holder.mButton.setBackgroundResource(R.drawable.epg_play_default);
		}

		String poster = creatImgUrl(mList.get(position).getChName());
        ImageView img = holder.mChImg;
        // The URL is stored as the view tag so the load callback can find the right view; once a
        // recycled row is tagged with a new URL, a late callback for the old URL no longer finds
        // it and does nothing.
        img.setTag(poster);
        Drawable cachedImage = ((SyvovioApplication)mContext.getApplication()).asyncImageLoader.loadDrawable(poster,new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
                if (imageViewByTag != null) {
                	imageViewByTag.setImageDrawable(imageDrawable);
                }
            }
        });
        // A null return means the image is not cached yet, so a placeholder is shown until the
        // callback sets the loaded drawable.
        if (cachedImage == null) {
        	img.setImageResource(R.drawable.movie_default);
        }
        else {
        	img.setImageDrawable(cachedImage);
        }
		
		holder.mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a TV connection no request is sent and the playing mark stays where it
				// was.
				if(!((SyvovioApplication)mContext.getApplication()).isConnected){
					Toast.makeText(mContext, mContext.getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_SHORT).show();
				}else{
					EpgRequset mEpgRequset = new EpgRequset(mContext);
					mEpgRequset.sendRequset(mEpgRequset.creatRequset("PLAY", "DTV", mList.get(position).getChName(), mList.get(position).getChId(), "",
							"", "", "", "", "", "", "", "", "", ""));
					// The mark is moved right after sending, before any reply arrives, so the row
					// shows as playing at once.
					changIsPlay(position);
					
					Toast.makeText(mContext, mContext.getResources().getString(R.string.epg_wait_play), Toast.LENGTH_SHORT).show();
				}
			}
		});
		return convertView;
	}
	
	//构建节目开始时间和名称
	private String creatPrName(DtvPrEPG mDtvPrEPG) {
		// Prefixes the programme name with its start time; an hour or minute of "" or "0" becomes
		// "00", other values are used as given, so h "20", m "0", name "News" gives "20:00 News"
		// and h "9", m "5" gives "9:5 News".
		String time_h =null;
		String time_m =null;
		if(mDtvPrEPG.strTime_h.equals("")||mDtvPrEPG.strTime_h.equals("0")){
			time_h="00";
		}else{
			time_h=mDtvPrEPG.strTime_h;
		}
		if(mDtvPrEPG.strTime_m.equals("")||mDtvPrEPG.strTime_m.equals("0")){
			time_m="00";
		}else{
			time_m=mDtvPrEPG.strTime_m;
		}
		
		StringBuilder prName = new StringBuilder();
		prName.append(time_h).append(":").append(time_m).append(" ").append(mDtvPrEPG.prName);
		return prName.toString();
	}
	
	//更新播放状态
	private void changIsPlay(int index) {
		// Clears only the first entry marked "1", then marks index, so one playing row stays one
		// playing row.
		for(int i=0;i<mList.size();i++){
			if(mList.get(i).getChIsPlaying().equals("1")){
				mList.get(i).setChIsPlaying("0");
				break;
			}
		}
		mList.get(index).setChIsPlaying("1");
		notifyDataSetChanged();
	}
	
	//外部监听找到播放状态不同增加图片
	public void OutChangIsPlay(DtvEPG dtvEPG) {
		// Matches by channel name: if the entry already marked has that name, the method returns
		// without redrawing; otherwise marked entries with other names are cleared, unmarked
		// entries with the name are marked, and the list is redrawn.
		for(int i=0;i<mList.size();i++){
			if(mList.get(i).getChIsPlaying().equals("1")){
				if(mList.get(i).chName.equals(dtvEPG.getChName())){
					return;
				}else{
					mList.get(i).setChIsPlaying("0");
				}
			}else{
				if(mList.get(i).chName.equals(dtvEPG.getChName())){
					mList.get(i).setChIsPlaying("1");
				}
			}
		}
		notifyDataSetChanged();
	}
	

	
	
    //构建存放在服务器上图片位址
    private String creatImgUrl(String name){
        // Builds the logo address from the pinyin of the channel name, so channels whose names
        // give the same pinyin share one logo.
        String piname = HanyuPinyin.toPinyin(name);
        StringBuilder url = new StringBuilder();
        url.append("http://channel-logo.example/chzk/ch_logo/").append(piname).append(".png");
        return url.toString();
    }
	
	 /**
	  * Holds one row's child views so getView need not look them up on every bind.
	  */
	 public class ViewHolder {
		 TextView mChName;
	     TextView mPrName1;
	     TextView mPrName2;
	     ImageView mChImg;
	     ImageView mIsPlay;
	     Button mButton;
	}

	
}
