package adrt;

import android.content.Context;

/**
 * Stand-in for the debugging hook of the IDE the app was written in, which the activities call
 * first thing in onCreate. Outside that IDE the hook has nothing to do, and neither does this.
 */
public class ADRTLogCatReader {
	public static void onContext(Context context, String packageName) {
	}
}
