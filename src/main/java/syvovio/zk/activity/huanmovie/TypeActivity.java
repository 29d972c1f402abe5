package syvovio.zk.activity.huanmovie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.HuanMovieTitleBar;

/**
 * 在线影视：影片分类
 */
public class TypeActivity extends Activity {

	private Context mContext = null;

	private HuanMovieTitleBar mTitleBar;

	private BottomBar mBottomBar;

	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, TypeActivity.class);
		activity.startActivity(intent);
		System.gc();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.huanmovie_type_layout);

		mContext = this;
		((SyvovioApplication) this.getApplication()).mActivityList.add(this);

		mTitleBar = (HuanMovieTitleBar) findViewById(R.id.titlebar);
		mTitleBar.init(mContext, getResources().getString(R.string.bottombar_huanmovie));

		mBottomBar = (BottomBar) findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
	}

	@Override
	protected void onDestroy() {
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}
}
