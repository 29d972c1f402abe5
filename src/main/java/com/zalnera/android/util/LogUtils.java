/*
 * Writes messages at five Android log levels, each tagged with the simple class name, method name
 * and line number of the code that called it.
 */
package com.zalnera.android.util;

import android.util.Log;

public class LogUtils {
	// Builds a tag from the calling class, method and line number
	private static String getCallerTag() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		StackTraceElement caller = stack[2];
		String clazzName = caller.getClassName();
		int lastDotIndex = clazzName.lastIndexOf(".");
		if (lastDotIndex > 0) {
			clazzName = clazzName.substring(lastDotIndex + 1);
		}
		return clazzName + "_" + caller.getMethodName() + "_"
				+ caller.getLineNumber();
	}

	public static void debug(String msg) {
		Log.d(getCallerTag(), msg);
	}

	public static void info(String msg) {
		Log.i(getCallerTag(), msg);
	}

	public static void warn(String msg) {
		Log.w(getCallerTag(), msg);
	}

	public static void error(String msg) {
		Log.e(getCallerTag(), msg);
	}

	public static void verbose(String msg) {
		Log.v(getCallerTag(), msg);
	}
}
