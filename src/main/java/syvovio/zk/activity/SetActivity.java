/*
 * Settings screen with three on/off switches (info prompt, tone, vibration), a help entry and an
 * update check. Each switch keeps its state in three places: a field here, a field on
 * SyvovioApplication, and the "CHZK_base" shared preferences. The initial state is read from the
 * application fields. The update check runs CheckVersion on a worker thread and then posts message
 * 0 to checkHandler. On the main thread, checkHandler closes the progress dialog and either shows
 * checkResult's dialog or a failure toast. When the user accepts a newer version, DownloadService
 * is started.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.service.DownloadService;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.TitleBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SetActivity extends Activity
{
	
	private ViewGroup mHelp;
	private ViewGroup mUpdata;
	private ImageView mInfo;
	private ImageView mTone;
	private ImageView mVibrate;
	private TextView mVersion;
	
	private TitleBar mTitleBar;
	private BottomBar mBottomBar;
	
	private boolean isInfo;
	private boolean isTone;
	private boolean isVibrate;
	
	/**
	 * The worker thread writes these version fields in CheckVersion. checkHandler reads them only
	 * after the thread posts its message, so the read always follows the write.
	 */
	private String mLocalVersionName;
	private String mOnlineVersionName;
	private int mLocalVersionCode;
	private int mOnlineVersionCode;
	
	private ProgressDialog mSearchDialog;
	/**
	 * Base address only; CheckVersion appends "versionname.txt", so the value must end with a
	 * slash.
	 */
	private String serverUrl = "http://updates.example/androidapk/";
	private Context mContext;
	
	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, an existing SetActivity in the task is brought forward and the
	 * activities above it are finished, instead of another copy being stacked. System.gc is only a
	 * hint to the runtime.
	 */
	public static void launch(Activity activity)
	{
		Intent intent = new Intent(activity, SetActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		System.gc();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The screen stays on for as long as this window is showing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.set_layout);
		// The listeners and dialogs below use mContext. Dialogs need an Activity context, not the
		// application context.
		mContext = this;
		
		((SyvovioApplication)getApplication()).mActivityList.add(this);
		
		mHelp = (RelativeLayout) findViewById(R.id.help);
		mUpdata = (RelativeLayout) findViewById(R.id.updata);
		mVersion = (TextView) findViewById(R.id.version);
		mInfo = (ImageView) findViewById(R.id.info);
		mTone = (ImageView) findViewById(R.id.tone);
		mVibrate = (ImageView) findViewById(R.id.vibrator);
		
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, this.getResources().getString(R.string.titlebar_set));
		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
		
		// Each changIs call sets the switch icon to match the state just read, so the icons are
		// right before any tap.
		isInfo = ((SyvovioApplication)getApplication()).isInfo;
		changIsInfo();
		
		isTone = ((SyvovioApplication)getApplication()).bTone;
		changIsTone();
		
		isVibrate = ((SyvovioApplication)getApplication()).bVibrator;
		changIsVibrator();
		
		mHelp.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SetActivity.this,HelpActivity.class);
				startActivity(intent);
			}
		});
		
		mUpdata.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				checkThread();
			}
		});
		
		mInfo.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				 // Every switch follows the same order: flip the field, redraw the icon, copy the
				 // value to the application field, then persist it. This switch is stored under
				 // the key "isPrompt", not "isInfo".
				 isInfo = !isInfo;
				 changIsInfo();
				 ((SyvovioApplication)getApplication()).isInfo = isInfo;
				 SharedPreferences preferences = mContext.getSharedPreferences("CHZK_base", Context.MODE_PRIVATE);
				 SharedPreferences.Editor editor = preferences.edit();
				 editor.putBoolean("isPrompt", isInfo);
				 editor.commit();
			}
		});
		
		mVibrate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				 isVibrate = !isVibrate;
				 changIsVibrator();
				 ((SyvovioApplication)getApplication()).bVibrator = isVibrate;
				 SharedPreferences preferences = mContext.getSharedPreferences("CHZK_base", Context.MODE_PRIVATE);
				 SharedPreferences.Editor editor = preferences.edit();
				 editor.putBoolean("isVibrator", isVibrate);
				 editor.commit();
			}
		});
		
		mTone.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				 isTone = !isTone;
				 changIsTone();
				 ((SyvovioApplication)getApplication()).bTone = isTone;
				 SharedPreferences preferences = mContext.getSharedPreferences("CHZK_base", Context.MODE_PRIVATE);
				 SharedPreferences.Editor editor = preferences.edit();
				 editor.putBoolean("isTone", isTone);
				 editor.commit();
			}
		});
		
		// Shows the installed versionName. getVersionName falls back to "5.3" if the package
		// lookup fails.
		mVersion.setText(getResources().getString(R.string.app_local_version) + getVersionName());
	}
	
	@Override
    protected void onDestroy()
    {
		// The bottom bar's receiver is unregistered before the base class finishes destroying the
		// activity.
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}
	
	private String getVersionName()
	{
		PackageManager packageManager = getPackageManager();
		String version = "5.3";
		try
		{
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
			version = packInfo.versionName;
		} catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return version;
	}
	
	private void changIsInfo()
	{
		// All three switches share the same open and close drawables.
		if(isInfo)mInfo.setImageResource(R.drawable.set_info_open);
		else mInfo.setImageResource(R.drawable.set_info_close);
	}
	
	private void changIsTone()
	{
		if(isTone)mTone.setImageResource(R.drawable.set_info_open);
		else mTone.setImageResource(R.drawable.set_info_close);
	}
	
	private void changIsVibrator()
	{
		if(isVibrate)mVibrate.setImageResource(R.drawable.set_info_open);
		else mVibrate.setImageResource(R.drawable.set_info_close);
	}
	
	// 检测更新
	private void checkThread()
	{
		// The progress dialog can't be cancelled, so it stays up until checkHandler dismisses it.
		// CheckVersion catches its own failures, so the worker thread still goes on to post the
		// message.
		mSearchDialog = ProgressDialog.show(mContext, getResources().getString(R.string.update_info), getResources().getString(R.string.update_check));
		mSearchDialog.setIcon(R.drawable.logo);
		mSearchDialog.setCancelable(false);
		
		new Thread()
		{
			public void run()
			{
				CheckVersion();
				// The message code 0 must match case 0 in checkHandler.
				Message message = checkHandler.obtainMessage(0);
				checkHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * The handler is created here without a Looper argument while the activity is being built on
	 * the main thread. Its handleMessage therefore runs on the main thread, where dialogs and
	 * toasts can be shown.
	 */
	Handler checkHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					mSearchDialog.dismiss();
					// A null mOnlineVersionName is the failure signal. CheckVersion clears it at
					// the start and sets it only after a successful read.
					if (mOnlineVersionName != null)
					{
						checkResult();
					} else
					{
						Toast.makeText(mContext,getResources().getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	private void CheckVersion()
	{
		mOnlineVersionName = null; // a failed check shows no earlier answer
		try
		{
			PackageInfo mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mLocalVersionName = mPackageInfo.versionName;
			mLocalVersionCode = mPackageInfo.versionCode;

			// Only the first line of the fetched file is used.
			URL mVersionUrl = new URL(serverUrl + "versionname.txt");
			URLConnection mConnection = mVersionUrl.openConnection();
			mConnection.connect();
			InputStream in = mConnection.getInputStream();
			BufferedReader mReader = new BufferedReader(new InputStreamReader(in));
			String onLineInfo = mReader.readLine();
			in.close();
			// For example, the line "  2.1   17 " is trimmed to "2.1   17" and split on runs of
			// whitespace into ["2.1", "17"], which gives name "2.1" and code 17.
			String[] msg = onLineInfo.trim().split("\\s+");
			mOnlineVersionName = msg[0];
			mOnlineVersionCode = Integer.parseInt(msg[1]);
		} catch (NameNotFoundException e)
		{
			// The checked failures leave mOnlineVersionName null, because it is only assigned
			// after the connection and read have succeeded.
			e.printStackTrace();
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (RuntimeException e)
		{
			// An empty answer, or a line without a version name and a whole-number code, is a failed check.
			e.printStackTrace();
			// If the name was already set from msg[0] and only the code fails to parse, it is
			// cleared again here.
			mOnlineVersionName = null;
		}
	}
	
	private void checkResult()
	{
		// Versions are compared by integer code, not by name. For example, local 16 and online 17
		// offer the update, while an equal or lower online code shows the "not new" dialog.
		if (mOnlineVersionCode > mLocalVersionCode)
		{
			Dialog dialog = new AlertDialog.Builder(mContext)
					.setTitle(getResources().getString(R.string.update_info))
					.setMessage(getResources().getString(R.string.update_find_new) + getResources().getString(R.string.update_new_version) + mOnlineVersionName)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.update_ok),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// AlertDialog buttons close the dialog themselves, so only the
									// download service needs starting here.
									Intent intent = new Intent(mContext, DownloadService.class);
									mContext.startService(intent);
								}
							})
					.setNegativeButton(getResources().getString(R.string.update_cancel),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.dismiss();
								}
							})
					.create();
			dialog.show();
		} else
		{
			Dialog dialog = new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.update_info))
					.setMessage(getResources().getString(R.string.update_not_new))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.update_confirm),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							})
					.create();
			dialog.show();
		}
	}
}
