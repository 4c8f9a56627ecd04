/*
 * Thin wrapper over Android Log. Messages go out at debug level and throwables at error level with
 * their stack trace. String.valueOf turns a null message into "null".
 */
package pl.brilemex.client.util;

import android.util.Log;

public class Logger {

	public static void log(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void log(String tag, Throwable throwable) {
		Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
	}
}
