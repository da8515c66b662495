/*
 * Drives BusArrivalService in real time for a person to watch, printing only what changed on each
 * pass. Two pieces of state carry across passes: a count of spoken lines already printed, and a
 * map from notification id to the title and text last printed for it. The property defaults match
 * the tests: trip t2 at stop 1001 of route 12 North, remind 5 minutes before, voice on, end time
 * 30, and a limit of 15 minutes.
 */
package com.mellavio.myttc.old.Service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.mellavio.transitprediction.Database.Model.MyIntent;
import com.mellavio.transitprediction.Database.Model.Stop;
import com.mellavio.transitprediction.Model.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import helper.AppUtils;

/**
 * The start: does Android's part, with Robolectric as the host. It starts BusArrivalService with
 * the alarm and the stop given as -D properties, runs the main looper, and prints each new
 * notification and each spoken line until the final alarm, the service's stop or -Dlimit minutes.
 * Not run by `mvn test`; the README shows its command.
 */
@RunWith(RobolectricTestRunner.class)
public class BusArrivalStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BusArrivalService.class);
        // Integer.getInteger gives the default when the property is missing or not a number.
        // Boolean.parseBoolean makes any value other than "true", in any case, false.
        intent.putExtra(MyIntent.alarm, new Alarm(System.getProperty("trip", "t2"), Integer.getInteger("remindBefore", 5),
                Boolean.parseBoolean(System.getProperty("voice", "true")), Integer.getInteger("endTime", 30)));
        AppUtils.putStopExtra(intent, new Stop(System.getProperty("stop", "1001"), System.getProperty("route", "12"),
                System.getProperty("towards", "North")));
        BusArrivalService service = Robolectric.buildService(BusArrivalService.class, intent).create().startCommand(0, 1).get();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Map<Integer, String> shown = new HashMap<>();
        int spoken = 0;
        // limit is in minutes, so -Dlimit=2 ends the loop after 120000 ms.
        long end = System.currentTimeMillis() + Integer.getInteger("limit", 15) * 60000L;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " ";
            // This stays null until the service creates a TextToSpeech, so no spoken lines print
            // before then.
            TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
            List<String> lines = speech == null ? List.of() : shadowOf(speech).getSpokenTextList();
            for (; spoken < lines.size(); spoken++) {
                System.out.println(now + "spoken: " + lines.get(spoken));
            }
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                Notification n = posted.getNotification();
                String line = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                // put returns the previous text, so a line prints when the id is new (previous
                // null) or when its title or text changed.
                if (!line.equals(shown.put(posted.getId(), line))) {
                    System.out.println(now + "notification " + posted.getId() + ": " + line);
                }
            }
            // 502 is the final alarm's id in the tests. Its line has already printed above, so the
            // run ends here.
            if (shown.containsKey(502)) {
                return;
            }
            Thread.sleep(200);
        }
        // Reports which of the two loop conditions ended the run.
        System.out.println(shadowOf(service).isStoppedBySelf() ? "The service stopped itself." : "Time limit reached.");
    }
}
