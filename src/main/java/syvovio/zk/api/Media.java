/*
 * Base serializable record for one media item. It has a public name, duration and stream,
 * protected fields that subclasses such as Movie expose, and an optional linked Movie.
 */
package syvovio.zk.api;

import android.net.Uri;

import java.io.Serializable;

/**
 * 指的是媒体资源实体类，包括影集、美图妙听类 比如电影，图片，音乐，电视节目源等都可用Media描述
 * 
 */
public class Media implements Serializable {
	protected Uri pics;
	public String name;
	public String duration;
	public Uri stream;
	protected String imgurl;
	protected double rating;
	protected String director;// 导演
	protected String actors;// 主演
	protected String url;
	private Movie mMovie;

	public void setMovie(Movie movie) {
		mMovie = movie;
	}

	public Movie getMovie() {
		return mMovie;
	}
}
