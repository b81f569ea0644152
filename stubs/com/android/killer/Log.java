// Stand-in for an outside logging helper that no registry serves: LogStr writes the line to
// android.util.Log.
package com.android.killer;

public class Log {
    public static void LogStr(String line) {
        android.util.Log.v("killer", line);
    }
}
