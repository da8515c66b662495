/*
 * Static helpers used across the app. The extra helpers pair a MyIntent key with a cast, so code
 * that writes and code that reads Stop and Alarm extras agree on key and type.
 */
package helper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.mellavio.transitprediction.Database.Model.MyIntent;
import com.mellavio.transitprediction.Database.Model.Stop;
import com.mellavio.transitprediction.Model.Alarm;

import java.text.DateFormat;
import java.util.Date;

public class AppUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no network, which counts as unavailable;
        // the no-network test sets exactly that.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The clock time in the short form of the default locale, such as "5:40 PM".
     */
    public static String formatTime(Date date) {
        // Uses the default locale and time zone at each call, so the tests build their expected
        // clock strings through this same method.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Notification channels exist from Android O on.
     */
    public static boolean needsChannel() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void putStopExtra(Intent intent, Stop stop) {
        intent.putExtra(MyIntent.stop, stop);
    }

    public static Stop getStop(Intent intent) {
        // The cast is unchecked, so an extra of another type throws ClassCastException. A missing
        // extra gives null.
        return (Stop) intent.getSerializableExtra(MyIntent.stop);
    }

    public static Alarm getAlarm(Intent intent) {
        return (Alarm) intent.getSerializableExtra(MyIntent.alarm);
    }
}
