/*
 * Holds one message: the name of its writer and its text.
 */
package syvovio.zk.api;

/**
 * 一条留言：留言人和内容
 */
public class Comment {
	private String name;
	private String info;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
