package com.norvavik.dalratix;

/**
 * The app's log: joins any number of values into one android.util.Log line.
 */
public class Log {

	static final String TAG = "DalraTix";

	public static void d(Object... values) {
		android.util.Log.d(TAG, join(values));
	}

	public static void v(Object... values) {
		android.util.Log.v(TAG, join(values));
	}

	/**
	 * Values are joined with no separator, and a null value appears as "null".
	 */
	static String join(Object[] values) {
		StringBuilder line = new StringBuilder();
		for (Object value : values) {
			line.append(value);
		}
		return line.toString();
	}
}
