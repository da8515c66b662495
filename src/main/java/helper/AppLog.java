/*
 * Logs an exception at error level with its stack trace, writing a null message as "null".
 */
package helper;

import android.util.Log;

public class AppLog {
    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
