/*
 * A named, described collection of Media kept in an ArrayList. Items are added at the end and are
 * selected or removed by position, using the list's own index checks.
 */
package syvovio.zk.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述媒体资源集合类
 * 
 */
public class MediaGroup extends Media {
	private CharSequence mId;
	private CharSequence mName;
	private CharSequence mDesc;
	/**
	 * Index-based: deleteMedia shifts later items down, so an index taken before a delete may then
	 * point to the next item.
	 */
	private List<Media> mList = new ArrayList<Media>();

	public void setId(CharSequence id) {
		mId = id;
	}

	public CharSequence getId() {
		return mId;
	}

	public void setName(CharSequence ch) {
		mName = ch;
	}

	public CharSequence getName() {
		return mName;
	}

	public CharSequence getDesc() {
		return mDesc;
	}

	public void setDesc(CharSequence ch) {
		mDesc = ch;
	}

	public void addMedia(Media media) {
		mList.add(media);
	}

	public Media selectMedia(int index) {
		return mList.get(index);
	}

	public void deleteMedia(int index) {
		mList.remove(index);
	}

}
