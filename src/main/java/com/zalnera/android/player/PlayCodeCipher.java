/*
 * Holds the fixed key of the play code. getKey returns a fresh copy on each call, so no caller can
 * change the shared array.
 */
package com.zalnera.android.player;

/**
 * The play code of a video: Base64 of the UTF-8 text {@code <id>||<file name>}, each byte raised by the
 * byte of {@link #getKey()} at the same place (the key repeated); PlayCodeUtil lowers them again.
 */
public class PlayCodeCipher {
	private static final byte[] KEY = { 'z', 'k', '-', 'p', 'l', 'a', 'y' };

	public static byte[] getKey() {
		return KEY.clone();
	}
}
