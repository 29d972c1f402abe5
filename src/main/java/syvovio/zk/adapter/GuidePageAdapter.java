/*
 * Extends the plain page adapter with a click action on the last guide page's start button.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import syvovio.zk.R;
import syvovio.zk.activity.ConnectSearchActivity;

import java.util.List;

/**
 * The guide's pages. The last page's start button leads on to the TV search and closes the
 * guide (main has already finished itself, so this is the guide's only way forward).
 */
public class GuidePageAdapter extends ControlPageAdapter {

	private Context mContext;

	public GuidePageAdapter(List<View> listViews, Context context) {
		super(listViews);
		this.mContext = context;
		// The list must not be empty and its last view must contain guide_button, or the
		// constructor throws.
		View button = listViews.get(listViews.size() - 1).findViewById(R.id.guide_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The context must be an Activity, because the click finishes it after starting
				// the search.
				mContext.startActivity(new Intent(mContext, ConnectSearchActivity.class));
				((Activity) mContext).finish();
			}
		});
	}
}
