/*
 * Holds one song on the phone: its file path, title and performers, each a plain string set and
 * read through accessors.
 */
package syvovio.zk.api;

/**
 * 手机上的一首歌：路径、歌名和演唱者
 */
public class Audio {
	private String url;
	private String name;
	private String actors;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActors() {
		return actors;
	}

	public void setActors(String actors) {
		this.actors = actors;
	}
}
