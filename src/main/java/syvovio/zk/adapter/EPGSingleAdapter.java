/*
 * Binds one channel's programme list to rows showing start time, programme name, weekday and an
 * action button whose role depends on the current time. A programme that started before now and
 * ends after now can be played. One that starts after now can be ordered, and its isOrder flag,
 * "1" when ordered, picks the focused or default order button. Clicks send CANCELORDER, ORDER or
 * PLAY requests for the channel given as oldDtvEPG, flip isOrder in place and redraw; a PLAY click
 * also calls the onPlaying listener. currentDate, startDate and endDate build the compared times
 * on one shared convention.
 */
package syvovio.zk.adapter;

import android.app.Activity;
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
import syvovio.zk.util.HanyuPinyin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class EPGSingleAdapter extends ArrayListAdapter<DtvPrEPG> {
	private ListView mListView;
	/**
	 * Listener told when a PLAY request is sent; it stays null until setOnPlaying is called.
	 */
	private onPlaying onPlaying;
	/**
	 * Lets getView scroll the list to the first airing programme it binds only once, so later
	 * redraws do not pull the list back.
	 */
	private boolean isFirst = true;
	/**
	 * Channel whose name and id go into every request, since the programme entries carry no
	 * channel of their own.
	 */
	private DtvEPG mOldDtvEPG;
	public EPGSingleAdapter(Activity context, final List<DtvPrEPG> dtvList,ListView listView,DtvEPG oldDtvEPG) {
		super(context);
		mContext = context;
		mListView = listView;
		mOldDtvEPG = oldDtvEPG;
		
		mList = new ArrayList<DtvPrEPG>();
		
		// Copies references only, so isOrder changes made on click reach every holder of the same
		// DtvPrEPG objects.
		for(int i=0 ;i<dtvList.size();i++){
			mList.add(dtvList.get(i));
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			convertView=mContext.getLayoutInflater().inflate(R.layout.epg_single_item, null);
			holder = new ViewHolder();
			holder.mPrTime = (TextView) convertView.findViewById(R.id.time);
			holder.mPrName = (TextView) convertView.findViewById(R.id.title);
			holder.mPrDesc = (TextView) convertView.findViewById(R.id.desc);
			holder.mIsPlay = (ImageView) convertView.findViewById(R.id.isplay);
			holder.mButton = (Button) convertView.findViewById(R.id.icon);
			
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		//节目属性设定
		holder.mPrTime.setText(creatPrTime(mList.get(position)));
		holder.mPrName.setText(mList.get(position).getPrName());
		
		
		if(mList.get(position)!=null){
			//判断播放，预约和过期
			if(isCanPlay(mList.get(position))){
				holder.mButton.setVisibility(View.VISIBLE);
				holder.mIsPlay.setVisibility(View.VISIBLE);
				holder.mButton.setBackgroundResource(R.drawable.epg_play);
				if(isFirst){
					mListView.setSelection(position);
					isFirst = false;
				}
			}else if(mList.get(position).getIsOrder().equals("1")&&isCanOrder(mList.get(position))){
				holder.mButton.setVisibility(View.VISIBLE);
				holder.mIsPlay.setVisibility(View.GONE);
				holder.mButton.setBackgroundResource(R.drawable.epg_order_focuse);
			}else if(isCanPlay(mList.get(position))||isCanOrder(mList.get(position))){	
				holder.mButton.setVisibility(View.VISIBLE);
				holder.mIsPlay.setVisibility(View.GONE);
				holder.mButton.setBackgroundResource(R.drawable.epg_order_default);
			}else{
				holder.mIsPlay.setVisibility(View.GONE);
				holder.mButton.setVisibility(View.GONE);
			}
		}
		
		
		holder.mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!((SyvovioApplication)mContext.getApplication()).isConnected){
					Toast.makeText(mContext, mContext.getResources().getString(R.string.connect_tv_frist), Toast.LENGTH_SHORT).show();
				}else{
					//取消预约、预约或播放
					if(mList.get(position).getIsOrder().equals("1")){
						EpgRequset mEpgRequset = new EpgRequset(mContext);			
						mEpgRequset.sendRequset(mEpgRequset.creatRequset("CANCELORDER", "DTV", mOldDtvEPG.chName, mOldDtvEPG.chId, mList.get(position).getPrName(),
								mList.get(position).getPrId(), mList.get(position).getStrDate_y(), mList.get(position).getStrDate_m(), mList.get(position).getStrDate_d(),
								mList.get(position).getStrTime_h(), mList.get(position).getStrTime_m(), mList.get(position).getStrTime_s(),
								mList.get(position).getDurTime_h(),mList.get(position).getDurTime_m(),mList.get(position).getDurTime_s()));
						// The flag is flipped locally right after sending, without waiting for a
						// reply, so the button changes at once.
						mList.get(position).setIsOrder("0");
						notifyDataSetChanged();	
						Toast.makeText(mContext, mContext.getResources().getString(R.string.epg_cancel_order), Toast.LENGTH_SHORT).show();
					}else{

						if(!isCanOrder(mList.get(position))&&!isCanPlay(mList.get(position))){
							Toast.makeText(mContext, mContext.getResources().getString(R.string.epg_cannot_order), Toast.LENGTH_SHORT).show();
						}else{
							// Ordering is tried before playing; both cannot hold at once, since
							// one needs the start after now and the other before it.
							if(isCanOrder(mList.get(position))){
								EpgRequset mEpgRequset = new EpgRequset(mContext);			
								mEpgRequset.sendRequset(mEpgRequset.creatRequset("ORDER", "DTV", mOldDtvEPG.chName, mOldDtvEPG.chId, mList.get(position).getPrName(),
										mList.get(position).getPrId(), mList.get(position).getStrDate_y(), mList.get(position).getStrDate_m(), mList.get(position).getStrDate_d(),
										mList.get(position).getStrTime_h(), mList.get(position).getStrTime_m(), mList.get(position).getStrTime_s(),
										mList.get(position).getDurTime_h(),mList.get(position).getDurTime_m(),mList.get(position).getDurTime_s()));
								mList.get(position).setIsOrder("1");
								notifyDataSetChanged();
								Toast.makeText(mContext, mContext.getResources().getString(R.string.epg_wait_order), Toast.LENGTH_SHORT).show();
							}else if(isCanPlay(mList.get(position))){
								EpgRequset mEpgRequset = new EpgRequset(mContext);			
								mEpgRequset.sendRequset(mEpgRequset.creatRequset("PLAY", "DTV", mOldDtvEPG.getChName(), mOldDtvEPG.getChId(), 
										"","","","","","","","","","",""));
								// Requires a listener registered through setOnPlaying; the adapter
								// keeps no playing state of its own and leaves the reaction to the
								// listener.
								onPlaying.play();
								Toast.makeText(mContext, mContext.getResources().getString(R.string.epg_wait_play), Toast.LENGTH_SHORT).show();
							}
						}

						
					}

				}
			}
		});
		
		holder.mPrDesc.setText(creatWeek(mList.get(position).getWeek()));
		return convertView;
	}
	
	 /**
	  * Maps the weekday string to its Chinese name, 1 for Monday through 7 for Sunday; any other
	  * number gives an empty string, and a non-numeric string makes parseInt throw
	  * NumberFormatException.
	  */
	 private String creatWeek(String w) {
		 String week = "";
		 int weekNum = Integer.parseInt(w);
		    switch(weekNum){
		     case 1:
		    	 week = "星期一";
		     	 break;
		     case 2:
		    	 week = "星期二";
		        break;
		     case 3:
		    	 week = "星期三";
		    	 break;
		     case 4:
		    	 week = "星期四";
		    	 break;
		     case 5:
		    	 week = "星期五";
		    	 break;
		     case 6:
		    	 week = "星期六";
		    	 break;
		     case 7:
		    	 week = "星期日";
		    	 break;
		    }
		return week;
	}

	/**
	 * Formats the start time as hour:minute, turning "" or "0" into "00" and keeping other values
	 * as given, so h "9", m "30" gives "9:30" and h "0", m "5" gives "00:5".
	 */
	private String creatPrTime(DtvPrEPG mDtvPrEPG) {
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
			prName.append(time_h).append(":").append(time_m);
			return prName.toString();
		}
	
	//是否能预约
	private boolean isCanOrder(DtvPrEPG dtvPrEPG) {
		// Compares to the second, because currentDate drops milliseconds; the start must be
		// strictly later than now.
		Date mCurrDate = currentDate();
		Date mStrDate = startDate(dtvPrEPG);
		return mStrDate.after(mCurrDate);
	}
	
	//是否能播放
	private boolean isCanPlay(DtvPrEPG dtvPrEPG) {
		// Playable only while start < now < end; at the exact start or end second this is false.
		Date mCurrDate = currentDate();
		Date mStrDate = startDate(dtvPrEPG);
		Date mEndDate = endDate(dtvPrEPG);
		return mStrDate.before(mCurrDate)&&mEndDate.after(mCurrDate);
	}
	
	//获取当前系统时间
	private Date currentDate() {
		// Rebuilds now from calendar fields, dropping milliseconds, and passes the full year and
		// zero-based month to the same Date constructor startDate uses, so both sit on one
		// footing; for 14 March the month here is 2, and startDate turns a strDate_m of "3" into 2
		// as well.
		Calendar now = Calendar.getInstance();    
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DATE);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        Date mCurrDate = new Date(year, month, day, hour, minute, second); 
		return mCurrDate;
	}
	
	//获取电视节目单开始时间
	private Date startDate(DtvPrEPG dtvPrEPG) {
		// Subtracts 1 from the stored month because the Date constructor counts months from 0;
		// every field must parse as an integer or NumberFormatException is thrown.
		Date mStrDate = new Date(Integer.parseInt(dtvPrEPG.strDate_y), Integer.parseInt(dtvPrEPG.strDate_m)-1, 
				  Integer.parseInt(dtvPrEPG.strDate_d), Integer.parseInt(dtvPrEPG.strTime_h),
				  Integer.parseInt(dtvPrEPG.strTime_m), Integer.parseInt(dtvPrEPG.strTime_s));
		return mStrDate;
	}
	
	//获取电视节目单结束时间
	private Date endDate(DtvPrEPG dtvPrEPG) {
		// Adds the duration fields to the start through a calendar, which carries overflow into
		// larger units: a start of 23:30 plus 1 h 45 min ends at 01:15 the next day.
		Date mStrDate = startDate(dtvPrEPG);
		Date mEndDate = new Date();
		GregorianCalendar gc = new GregorianCalendar();   
		gc.setTime(mStrDate);
		gc.add(Calendar.HOUR_OF_DAY, Integer.parseInt(dtvPrEPG.durTime_h)); 
		gc.add(Calendar.MINUTE, Integer.parseInt(dtvPrEPG.durTime_m)); 
		gc.add(Calendar.SECOND, Integer.parseInt(dtvPrEPG.durTime_s));
		mEndDate = gc.getTime();
		return mEndDate;
	}

	 //构建存放在服务器上图片位址
    private String creatImgUrl(String name){
        // Builds the logo address from the pinyin of the channel name, the same way the channel
        // list adapter does.
        String piname = HanyuPinyin.toPinyin(name);
        StringBuilder url = new StringBuilder();
        url.append("http://channel-logo.example/chzk/ch_logo/").append(piname).append(".png");
        return url.toString();
    }
	
	 /**
	  * Callback run after a PLAY request is sent; the Void return type lets an implementation
	  * simply return null.
	  */
	 public interface onPlaying{
	    	Void play();
	 }
	 
	 public void setOnPlaying(onPlaying onplaying){
		 this.onPlaying = onplaying;
	 }
	 
	 /**
	  * Holds one row's child views so getView need not look them up on every bind.
	  */
	 public class ViewHolder {
		 TextView mPrTime;
	     TextView mPrName;
	     TextView mPrDesc;
	     ImageView mIsPlay;
	     Button mButton;
	}
	

	
}
