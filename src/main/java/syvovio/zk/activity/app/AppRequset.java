/*
 * Builds the JSON list request and writes it to the TV over the application's shared socket.
 * AppActivity.request calls creatRequset first and passes its text to sendRequset.
 */
package syvovio.zk.activity.app;

import android.content.Context;
import android.util.Log;

import syvovio.zk.SyvovioApplication;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRequset {
	private Context mContext;
	
	public AppRequset(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Nests the six app fields under CONTNT and prefixes the text with REMOTE_APP:. On a
	 * JSONException the result is "REMOTE_APP:null", since concatenating a null string gives
	 * "null".
	 */
	public String creatRequset(String rqstyp, String source, String appname, String app_packeg, String appid, String app_system, String app_version, String app_type) {
		String mJsonText = null;
		try {
			JSONObject mJson = new JSONObject();
			mJson.put("RQSTYP", rqstyp);
			mJson.put("SOURCE", source);

			JSONObject mContent = new JSONObject();
			mContent.put("APPNAME", appname);
			mContent.put("APPID", appid);
			mContent.put("APP_PACKEG", app_packeg);
			mContent.put("APP_VERSION", app_version);
			mContent.put("APP_SYSTEM", app_system);
			mContent.put("APP_TYPE", app_type);
			mJson.put("CONTNT", mContent);		
			// Same number as AppActivity.PORT, sent as a string.
			mJson.put("PORT", "6789");

			mJsonText = mJson.toString();							
		} catch (JSONException e) { 
			e.printStackTrace();
		}
		
		String mRequest = "REMOTE_APP:" + mJsonText;		
		Log.i("mRequest", mRequest);
		return mRequest;	
	}
	
	public void sendRequset(String code) {
		// A null shared socket throws inside the try and is caught, so nothing is sent and the
		// caller sees no error.
		Socket socket = ((SyvovioApplication) mContext.getApplicationContext()).socket;
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream()), 8192), true);
			// The writer is flushed but not closed, because closing it would also close the shared
			// socket's stream.
			out.write(code);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
