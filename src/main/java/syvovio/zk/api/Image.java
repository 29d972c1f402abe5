/*
 * Holds one picture on the phone: its path, name, media library id, rotation as text and a
 * thumbnail bitmap. The name is only written. Each object keeps its bitmap, so a list of images
 * keeps all its thumbnails in memory.
 */
package syvovio.zk.api;

import android.graphics.Bitmap;

/**
 * 手机上的一张图片：路径、名称、媒体库id、旋转角度（文本）和缩略图
 */
public class Image {
	private String url;
	private String name;
	private String id;
	private String orient;
	private Bitmap thumb;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrient() {
		return orient;
	}

	public void setOrient(String orient) {
		this.orient = orient;
	}

	public Bitmap getThumb() {
		return thumb;
	}

	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}
}
