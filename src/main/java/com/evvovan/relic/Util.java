/*
 * Writes a debug message to the Android log under the tag Relic.
 */
package com.evvovan.relic;

import android.util.Log;

public class Util {
	public static void log(String message) {
		Log.d("Relic", message);
	}
}
