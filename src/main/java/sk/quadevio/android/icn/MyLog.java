package sk.quadevio.android.icn;

import android.util.Log;

/**
 * Writes lines to Android's log; level 5 is an error, lower levels are information.
 */
public class MyLog {

    private static final String TAG = "ICN";

    public void writeln(String text, int level, String tag) {
        if (level >= 5)
            Log.e(tag, text);
        else
            Log.i(tag, text);
    }

    public void writeln(String text, int level) {
        writeln(text, level, TAG);
    }
}
