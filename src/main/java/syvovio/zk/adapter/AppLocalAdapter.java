/*
 * Backs a list of installed apps in which each row shows the name, size and version, plus run and
 * uninstall buttons. Both buttons send an APPLOCAL request through AppRequset carrying the app's
 * name and package; uninstall also removes the row at once. The constructor copies the given items
 * into the adapter's own mList, so removing rows never changes the caller's list.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import syvovio.zk.R;
import syvovio.zk.activity.app.AppRequset;
import syvovio.zk.api.AppItem;

import java.util.ArrayList;
import java.util.List;

public class AppLocalAdapter extends ArrayListAdapter<AppItem> {

	private ListView mListView;
	
	public AppLocalAdapter(Activity context, List<AppItem> appList, ListView listview) {
		super(context);
		mContext = context;
		mListView = listview;
		// mList is filled item by item, so later changes to appList are not seen here.
		mList = new ArrayList<AppItem>();
		for (int i = 0; i < appList.size(); i++) {
			mList.add(appList.get(i));
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.app_local_item, null);
			holder = new ViewHolder();
			holder.mName = (TextView) convertView.findViewById(R.id.name);
			holder.mSize = (TextView) convertView.findViewById(R.id.size);
			holder.mVersion = (TextView) convertView.findViewById(R.id.version);
			holder.mRun = (Button) convertView.findViewById(R.id.run);
			holder.mUninstall = (Button) convertView.findViewById(R.id.unintall);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mName.setText(mList.get(position).getAppName());
		holder.mSize.setText(mContext.getResources().getString(R.string.app_size) + mList.get(position).getAppSize());
		holder.mVersion.setText(mContext.getResources().getString(R.string.app_version) + mList.get(position).getAppVersion());
		// The visibility is set in both branches, so a recycled row never keeps the uninstall
		// state of the app it showed before.
		if(mList.get(position).getAppSystem().equals("1")){
			holder.mUninstall.setVisibility(View.GONE);
		}else{
			holder.mUninstall.setVisibility(View.VISIBLE);
		}
		// Listeners are replaced on every bind, so each one captures this call's position.
		holder.mUninstall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppRequset request = new AppRequset(mContext);
				request.sendRequset(request.creatRequset("APPUNINST", "APPLOCAL", mList.get(position).getAppName(),
						mList.get(position).getAppPackeg(), "", "", "", ""));
				// The row is dropped without waiting for any reply, and notifyDataSetChanged
				// rebinds the visible rows so their listeners capture the shifted positions.
				mList.remove(position);
				notifyDataSetChanged();
			}
		});

		holder.mRun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppRequset request = new AppRequset(mContext);
				request.sendRequset(request.creatRequset("APPRUN", "APPLOCAL", mList.get(position).getAppName(),
						mList.get(position).getAppPackeg(), "", "", "", ""));
			}
		});

		return convertView;
	}
	/**
	 * Holds the row's views so a recycled convertView skips the findViewById lookups; it is kept
	 * in the view's tag.
	 */
	public class ViewHolder {
		TextView mName;
		TextView mSize;
		TextView mVersion;
		Button mRun;
		Button mUninstall;
	}
}
