/*
 * Supplies the count, items and ids of a list adapter from an ArrayList and leaves getView to
 * subclasses. setList swaps in new rows and refreshes the bound view.
 */
package syvovio.zk.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Base of the list adapters: rows come from mList, each subclass draws them in getView.
 * mList is public because screens read a bound adapter's rows (share/ShareActivity).
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	public ArrayList<T> mList;
	protected Activity mContext;
	protected ListView mListView;

	public ArrayListAdapter(Activity context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		// With no list set yet, the adapter is empty rather than failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when rows move.
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	public void setList(ArrayList<T> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	public ArrayList<T> getList() {
		return mList;
	}

	public void setList(T[] list) {
		// The array's elements are copied into a new list of exactly its length.
		ArrayList<T> arrayList = new ArrayList<T>(list.length);
		for (T t : list) {
			arrayList.add(t);
		}
		setList(arrayList);
	}

	public ListView getListView() {
		return mListView;
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}
}
