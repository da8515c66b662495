/*
 * Turns a tone type into the URI string of the system's default sound for that type.
 */
package helper;

import android.content.Context;
import android.media.RingtoneManager;

public class RingtoneUtils {
    public enum ToneType {
        ALARM_TONE(RingtoneManager.TYPE_ALARM);

        private final int ringtoneType;

        ToneType(int ringtoneType) {
            this.ringtoneType = ringtoneType;
        }
    }

    /**
     * The URI that plays the tone the user set for this type.
     */
    public static String getToneUri(Context context, ToneType type) {
        // The URI names the setting, not a file, so it follows any later change of the user's
        // tone.
        return RingtoneManager.getDefaultUri(type.ringtoneType).toString();
    }
}
