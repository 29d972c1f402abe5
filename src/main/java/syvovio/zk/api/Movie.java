/*
 * Describes a movie, video or other shared item on top of Media, adding an id, type, source,
 * description, episode data and a nested list. Most methods only get or set one field, and setUri
 * and getUri use the inherited pics field. readExternal and writeExternal store the kept fields in
 * one fixed order, each string reversed. A write followed by a read therefore restores the same
 * values.
 */
package syvovio.zk.api;

import android.net.Uri;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialized by hand: only source, name, type, url, description, total episode count and id are
 * kept (null stays null); rating, director, actors, stream and the rest come back as
 * defaults.
 */
public class Movie extends Media implements Externalizable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays -1 until set.
	 */
	private int TotalEpis = -1;// 总集数
	private String episodeState;// 更新集数
	private Movie selectedEpis;// 选中集
	
	private List<Movie> list = new ArrayList<Movie>();//列表
	
	private String id;
	/**
	 * Compared by SharePCFileAdapter against "folder", "video", "music" and "picture",
	 * case-sensitively; any other value gets its default icon.
	 */
	private String type;//类型   video(视频)/ picture(图片)/ music(音乐)/ folder(文件夹)
	private String source;
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns this movie's own duration, as set by setDuration; index is not read.
	 */
	public String getDuration(int index) {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}

	public Uri getUri() {
		return pics;
	}
	
	public void setUri(Uri uri) {
		pics = uri;
	}
	
	public void setStream(Uri stream){
		this.stream = stream;
	}
 
	/**
	 * Requires setSelectedEpis first; with no selected episode this throws NullPointerException.
	 * The index i is passed on, but getSelectedEpis ignores it.
	 */
	public Uri getStream(int i) {
		// 返回选中集的播放流
		return getSelectedEpis(i).stream;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public double getRating() {
		return rating;
	}

	public void setDirector(String dir) {
		this.director = dir;
	}

	public String getDirector() {
		return director;
	}

	public void setActors(String act) {
		this.actors = act;
	}

	public String getActors() {
		return actors;
	}

	public void setEpisodeState(String state) {
		this.episodeState = state;
	}

	public String getEpisodeState() {
		return episodeState;
	}

	public void setTotalEpis(int epis) {
		this.TotalEpis = epis;
	}

	public int getTotalEpis() {
		return this.TotalEpis;
	}

	/**
	 * Returns the one stored selection whatever selectEpis is.
	 */
	public Movie getSelectedEpis(int selectEpis) {
		return selectedEpis;
	}
	
	public void setSelectedEpis(Movie selectEpis) {
		this.selectedEpis = selectEpis;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	
	public String getUrl(){
		return url;
	}
	
	public void setUrl(String url){
		this.url = url;
	}

	private String mDesc;

	public String getDesc() {
		return mDesc;
	}
	
	public void setDesc(String desc) {
		mDesc = desc;
	}

	
	/**
	 * Reads in the exact order writeExternal writes: five strings, then the int TotalEpis, then
	 * id. Changing either method's order breaks reading streams written by the other. Each string
	 * is reversed back, so a stored "elif" becomes "file".
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		//字符串以反转形式存储，读取时再反转回来
		this.source = reverse(in.readObject());
		this.name = reverse(in.readObject());
		this.type = reverse(in.readObject());
		this.url = reverse(in.readObject());		
		this.mDesc = reverse(in.readObject()); 
		this.TotalEpis = in.readInt();
		this.id = reverse(in.readObject());
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		//反转字符串后写出
		out.writeObject(reverse(this.source));
		out.writeObject(reverse(this.name));
		out.writeObject(reverse(this.type));
		out.writeObject(reverse(this.url));
		out.writeObject(reverse(this.mDesc));
		out.writeInt(this.TotalEpis);
		out.writeObject(reverse(this.id));
	}

	// 反转字符串，null 原样保留
	private static String reverse(Object s) {
		// Takes Object because readObject returns Object; toString turns a stored String back into
		// itself before it is reversed.
		return s == null ? null : new StringBuffer(s.toString()).reverse().toString();
	}
}
