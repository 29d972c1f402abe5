/*
 * Feeds a grid of square image cells whose count and bitmaps come from static arrays on
 * ResourceShareMainPhotoActivity. The cell count is the length of its myImageURL array. The cell
 * at position n shows bget[n], or the logo drawable while that slot is still null. The side length
 * passed to the constructor sizes every new cell.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import syvovio.zk.R;
import syvovio.zk.activity.ResourceShareMainPhotoActivity;
import syvovio.zk.api.Movie;

public class RSharePhotoAdapter extends BaseAdapter
{
	private Context mContext = null;
	public static Movie         mMovie    = null;
	private ImageView imageView;
	/**
	 * Side length in pixels, used for both the width and the height of each cell.
	 */
	int width=0;
	public RSharePhotoAdapter(final Activity context, int w)
	{
		mContext = context;
		width = w;
	}

    public int getCount() {
        return ResourceShareMainPhotoActivity.myImageURL.length;
    }

    /**
     * No item object or stable id is provided; getView reads the images straight from the
     * activity's arrays instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        

        if (convertView == null) {  // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(4, 2, 2, 2);
        } else {
            imageView = (ImageView) convertView;
        }
        // bget is indexed by the same position as myImageURL, so it needs at least getCount()
        // entries.
        if(ResourceShareMainPhotoActivity.bget[position] == null)
        {
        	 imageView.setImageResource(R.drawable.logo);
        }else
        {
        	imageView.setImageBitmap(ResourceShareMainPhotoActivity.bget[position]);
        }
        return imageView;
    }
}
