/*
 * Builds and sends EPG_SHARE requests to the TV over the socket held by the application.
 * creatRequset packs the request type, source and program fields into a JSON object, adds PORT
 * "6789" and prefixes the text "EPG_SHARE:". sendRequset writes that string to the shared socket.
 */
package syvovio.zk.activity.epg;

import android.content.Context;
import android.util.Log;

import syvovio.zk.SyvovioApplication;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgRequset {

	private Context mContext;
	
	public EpgRequset(Context context) {
		mContext = context;
	}
	
	/**
	 * The result has the form EPG_SHARE:{"RQSTYP":..,"SOURCE":..,"CONTNT":{..},"PORT":"6789"},
	 * with key order left to JSONObject. If a put fails, mEpgShare stays null and the text becomes
	 * "EPG_SHARE:null".
	 */
	public String creatRequset(String rqstyp,String source,String chname,String chid,String prname,String prid,String strdate_y,
			String strdate_m,String strdate_d,String strtime_h,String strtime_m,String strtime_s,
			String durtime_h,String durtime_m,String durtime_s){
		JSONObject mEpg;
		JSONObject mContent;
		String mEpgShare = null;
		try {
			mEpg = new JSONObject();
			mEpg.put("RQSTYP", rqstyp);
			mEpg.put("SOURCE", source);
			
			mContent = new JSONObject();
			mContent.put("CHNAME", chname);
			mContent.put("CHID", chid);
			mContent.put("PRNAME", prname);
			mContent.put("PRID", prid);
			mContent.put("STRDATE_Y", strdate_y);
			mContent.put("STRDATE_M", strdate_m);
			mContent.put("STRDATE_D", strdate_d);
			mContent.put("STRTIME_H", strtime_h);
			mContent.put("STRTIME_M", strtime_m);
			mContent.put("STRTIME_S", strtime_s);
			mContent.put("DURTIME_H", durtime_h);
			mContent.put("DURTIME_M", durtime_m);
			mContent.put("DURTIME_S", durtime_s);
			
			mEpg.put("CONTNT", mContent);
			
			// This must equal EpgActivity.PORT, where the activity listens for the reply.
			mEpg.put("PORT", "6789");
			
			mEpgShare = mEpg.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String mRequest = "EPG_SHARE:"+mEpgShare;
		Log.i("mRequest", mRequest);
		return mRequest;
	}
	/**
	 * The writer is flushed but never closed, so the shared socket stays open for later use. No
	 * line terminator is added. A null socket throws inside the try, and the catch only prints the
	 * stack trace.
	 */
	public void sendRequset(String code) {
		Socket socket = ((SyvovioApplication) mContext.getApplicationContext()).socket;
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream()), 8192),
					true);
			out.write(code);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
