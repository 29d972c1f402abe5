/*
 * A MediaGroup plus a movie count that is set by hand and is separate from the items held.
 */
package syvovio.zk.api;

/**
 * 电影分类
 * 
 * 
 */
public class MovieGroup extends MediaGroup {
	// 电影数目
	private int mCount;

	public void setCount(int count) {
		mCount = count;
	}

	public int getCount() {
		return mCount;
	}

}
