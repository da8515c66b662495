/*
 * Runs a started Android service that follows one trip at one stop and alerts the user as it
 * nears. onStart reads the alarm and stop from the intent, optionally prepares text-to-speech,
 * schedules an end timer, starts a 20-second polling timer and holds a partial CPU wake lock. Each
 * poll fetches predictions, takes the first entry matching the stop's route and towards, and finds
 * the alarm's trip by its position in the trips list, using that position as the index into the
 * minutes list. Until the trip is within the reminder threshold it updates an ongoing foreground
 * notification and speaks occasional counts. Once within it, it speaks a final message, posts a
 * separate high-priority notification, leaves the foreground and stops polling.
 */
package com.mellavio.myttc.old.Service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.mellavio.myttc.old.Activity.MainActivity;
import com.mellavio.transitprediction.Database.Model.MyIntent;
import com.mellavio.transitprediction.Database.Model.Stop;
import com.mellavio.transitprediction.Model.Alarm;
import com.mellavio.transitprediction.Model.Prediction;
import com.themesbunch.dctransit.R;

import api.PredictionFetcher;
import helper.AppLog;
import helper.AppUtils;
import helper.RingtoneUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BusArrivalService extends Service {
    /**
     * The ongoing foreground notification and the final alarm notification use different IDs, so
     * the final one survives stopForeground(true) removing the foreground one.
     */
    private final int foregroundNotificationId = 501;
    private final int alarmNotificationId = 502;
    private final String channelId = "Alarm";
    private Stop stop;
    private Alarm alarm;
    private Timer timer;
    private Timer endTimer;
    private TextToSpeech textToSpeech;
    private PowerManager.WakeLock cpuWakeLock;
    /**
     * Last minutes value seen for the tracked trip; speech is considered only when this changes,
     * so polls returning the same number stay silent. It starts at 0.
     */
    int lastMinutes;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the timer only when none exists, so repeated onStart calls do not stack pollers. The
     * first poll runs at once (delay 0), then every 20 seconds on the timer's own thread.
     */
    private void startTimer() {
        try {
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        checkPredictions();
                    }
                }, 0, 20000);
            }
        } catch (Exception e) {
            AppLog.logException("BusArrivalService", e);
        }
    }

    /**
     * Joins every minutes value with ", " and brackets the tracked one; pos is incremented inside
     * the comparison, so pos - 1 is the current element's index. Example: minutes [3, 12, 25],
     * index 1 gives "3, [ 12 ], 25".
     */
    private String buildArrivingMessage(Prediction prediction, int linePredictionIndex) {
        int pos = 0;
        StringBuilder minutes = new StringBuilder();
        for (Integer m : prediction.getMinutes()) {
            if (pos++ != 0) {
                minutes.append(", ");
            }
            if (pos - 1 == linePredictionIndex) {
                minutes.append("[ ").append(m).append(" ]");
            } else {
                minutes.append(m);
            }
        }
        return getString(R.string.notification_arriving, minutes.toString(), prediction.getFancyTowards());

    }

    /**
     * Builds the final notification text with the arrival time and the times of the following departures.
     *
     * @param linePredictionIndex index into the prediction's minutes
     */

    private String buildFinalMessage(Prediction prediction, int linePredictionIndex) {
        // Clock time of the tracked arrival: now plus its minutes.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, prediction.getMinutes().get(linePredictionIndex));

        StringBuilder nextStr = new StringBuilder();
        // Lists later departures as clock times, each followed by "*", joined with " and ", the
        // last ending in ".". Example: minutes [2, 9, 17], index 0 gives "T9* and T17*." where T
        // is now plus that many minutes; with no later entries the text is empty.
        if (prediction.getMinutes().size() > linePredictionIndex + 1) {
            for (int i = linePredictionIndex + 1; i < prediction.getMinutes().size(); i++) {
                Calendar cNext = Calendar.getInstance();
                cNext.add(Calendar.MINUTE, prediction.getMinutes().get(i));
                nextStr.append(AppUtils.formatTime(cNext.getTime())).append("*");
                if (i == prediction.getMinutes().size() - 1) {
                    nextStr.append(".");
                } else {
                    nextStr.append(" and ");
                }
            }
        }

        return getString(R.string.notification_final, prediction.getBranch(), String.valueOf(prediction.getMinutes().get(linePredictionIndex)),
                AppUtils.formatTime(c.getTime()),
                nextStr.toString());
    }

    /**
     * Called for every notification on the channel path; creating a channel with an ID that
     * already exists does not add a second channel. Lights and vibration are off for the channel.
     */
    private void createNotificationChannel() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            AppLog.logException("BusArrivalService", e);
        }
    }

    /**
     * Ends polling, speech and the CPU wake lock but leaves endTimer running, so the service still
     * stops itself at its end time.
     */
    private void stopAlarm() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
                textToSpeech = null;
            }
            timer = null;
            releaseCpuWakeLock();
        } catch (Exception e) {
            AppLog.logException("BusArrivalService", e);
        }
    }

    /**
     * The lock is not reference counted, so repeated acquire calls leave a single hold that one
     * release frees. It has no timeout and stays held until releaseCpuWakeLock.
     */
    private void acquireCpuWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (cpuWakeLock == null) {
                cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                cpuWakeLock.setReferenceCounted(false);
            }
            cpuWakeLock.acquire();
        } catch (Exception e) {
            AppLog.logException("BusArrivalService", e);
        }
    }

    /**
     * Runs as the fetch callback. The outer break stops after the first matching prediction
     * whether or not the trip is found in it; if the trip is absent, nothing is spoken or shown
     * for this poll.
     */
    private void handlePredictions(List<Prediction> originalPredictions) {
        try {
            for (Prediction prediction : originalPredictions) {
                if (prediction.getRoute() != null && prediction.getRoute().equalsIgnoreCase(stop.getRoute()) && prediction.getTowards().equalsIgnoreCase(stop.getTowards())) {
                    // Returns before indexing, since minutes are read by the trip's position
                    // below.
                    if (prediction.getMinutes() == null || prediction.getTrips() == null) return;
                    int linePredictionIndex = 0;
                    for (String trip_id : prediction.getTrips()) {
                        if (trip_id.equalsIgnoreCase(alarm.getTrip_id())) {
                            int minutes = prediction.getMinutes().get(linePredictionIndex);
                            // Final path when the trip is at or inside the reminder threshold;
                            // e.g. remindBefore 5 and minutes 4 or 5 take it, 6 does not.
                            if (minutes <= alarm.getRemindBefore()) {
                                //speak final
                                String arrivalMessage = buildTimeToGoMessage(prediction, linePredictionIndex);
                                speak(arrivalMessage);

                                // Gives the spoken message four seconds before the notification's
                                // alarm tone and before showNotification's stopAlarm shuts down
                                // the speech engine.
                                Thread.sleep(4000);
                                //submit notification now
                                showNotification(true, buildFinalMessage(prediction, linePredictionIndex), prediction.getBranch());
                            } else {
                                if (lastMinutes != minutes) {
                                    lastMinutes = minutes;
                                    if (shouldAnnounce(minutes)) {
                                        String arrivalMessage = getString(R.string.alarm_minutes_left, minutes);
                                        speak(arrivalMessage);
                                    }
                                }
                                // Refreshed on every poll, even when minutes are unchanged, so the
                                // bracketed position stays current.
                                showNotification(false, buildArrivingMessage(prediction, linePredictionIndex), prediction.getBranch());
                            }
                            break;
                        }
                        linePredictionIndex++;
                    }
                    break;
                }
            }

        } catch (Exception ex) {
            AppLog.logException("BusArrivalService", ex);
        }
    }

    /**
     * Fetch errors are dropped; the next timer tick tries again.
     */
    private static void onFetchError(VolleyError e) {
        //nop
    }

    /**
     * Runs on the polling timer's thread; with no network the tick is skipped and the next one
     * tries again.
     */
    private void checkPredictions() {
        try {
            if (!AppUtils.isNetworkAvailable(this)) return;
            PredictionFetcher fetcher = new PredictionFetcher(getApplicationContext());
            fetcher.fetchPredictions(stop, true, this::handlePredictions, BusArrivalService::onFetchError);
        } catch (Exception e) {
            AppLog.logException("BusArrivalService", e);
        }
    }

    private String buildTimeToGoMessage(Prediction prediction, int linePredictionIndex) {
        return getString(R.string.time_to_go_full, prediction.getBranch(), prediction.getMinutes().get(linePredictionIndex));
    }

    /**
     * Releases only a held lock, so calls after the lock is already free do nothing; exceptions
     * here are swallowed.
     */
    private void releaseCpuWakeLock() {
        try {
            if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shuts down any earlier engine before creating a new one, so a repeated onStart does not
     * leave two engines.
     */
    private void initTextToSpeech() {
        try {
            if (textToSpeech != null) textToSpeech.shutdown();
            textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    try {
                        // The null check covers stopAlarm having cleared the field before the
                        // engine finished starting.
                        if (textToSpeech != null && status != TextToSpeech.ERROR) {
                            textToSpeech.setLanguage(Locale.getDefault());
                        }
                    } catch (Exception e) {
                        AppLog.logException("BusArrivalService", e);
                    }
                }
            });
        } catch (Exception e) {
            AppLog.logException("BusArrivalService", e);
        }
    }

    /**
     * Only reached with minutes above the reminder threshold, so delta is at least 1. Example with
     * remindBefore 5: minutes 8 gives delta 3, spoken; 20 gives 15, spoken; 22 gives 17, silent;
     * 35 gives 30, spoken; 40 gives 35, silent.
     */
    private boolean shouldAnnounce(int minutes) {
        int delta = minutes - alarm.getRemindBefore();
        if (delta <= 5) {
            return true; //within 5 minutes of the reminder
        }
        if (delta <= 20) {
            return (delta % 5) == 0; //every 5 minutes up to 20 minutes
        } else {
            return (delta % 10) == 0; //every 10 minutes beyond that
        }
    }

    /**
     * Tapping opens MainActivity with the stop, plus a stop extra on the final notification; the
     * cancel action broadcasts to NotificationDismiss with a kill extra and the foreground ID.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void showNotification(boolean isFinal, String shortTitle, String longTitle) {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(MyIntent.fromBusArrivalService, "something");
            intent.setAction("dumme1");

            AppUtils.putStopExtra(intent, stop);
            if (isFinal) {
                intent.putExtra(MyIntent.stopBusArrivalService, "something");
            }

            PendingIntent pendingIntentContentIntent;
            PendingIntent pendingIntentCancel;
            Intent intentCancel = new Intent(this, NotificationDismiss.class);
            intentCancel.addFlags(0);
            intentCancel.putExtra(MyIntent.killBusArrivalService, 1);
            intentCancel.putExtra(MyIntent.notificationId, foregroundNotificationId);
            intentCancel.setAction("dumme2");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 0 with a fixed action means every call reuses one activity
                // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras, so the final stop
                // extra takes effect. From Android 12 a mutability flag is required, so the S
                // branch adds FLAG_IMMUTABLE.
                pendingIntentContentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                pendingIntentCancel = PendingIntent.getBroadcast(getApplicationContext(), 0, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            } else {
                pendingIntentContentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntentCancel = PendingIntent.getBroadcast(getApplicationContext(), 0, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo_notification)
                    .setContentIntent(pendingIntentContentIntent);
            if (AppUtils.needsChannel()) {
                createNotificationChannel();
                builder.setChannelId(channelId);
                // For a final notification this minimum priority is replaced by the later
                // PRIORITY_HIGH, since the last setPriority call wins.
                builder.setPriority(NotificationCompat.PRIORITY_MIN);
            }
            builder.setColor(getResources().getColor(R.color.grayPrimary));

            builder.setContentText(shortTitle);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(shortTitle));

            if (isFinal) {
                builder.setContentTitle(getString(R.string.time_to_go));
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setDefaults(Notification.DEFAULT_VIBRATE);

                builder.setSound(Uri.parse(RingtoneUtils.getToneUri(this, RingtoneUtils.ToneType.ALARM_TONE)));
                // Swiping away the final notification sends the same cancel broadcast as the
                // ongoing notification's Cancel button.
                builder.setDeleteIntent(pendingIntentCancel); //voice stop
                builder.setOngoing(false);

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Posted under its own ID rather than as the foreground notification, so
                // stopForeground(true) below removes only the ongoing one.
                mNotificationManager.notify(alarmNotificationId, builder.build());
                wakeScreen();
                stopForeground(true);
            } else {
                builder.setContentTitle(longTitle);
                builder.setOngoing(true);
                builder.setAutoCancel(true);
                builder.addAction(R.drawable.ic_close_black, getString(R.string.cancel), pendingIntentCancel);
                builder.setOnlyAlertOnce(true);
                // Each poll calls startForeground with the same ID, which updates the existing
                // notification; setOnlyAlertOnce keeps those updates from alerting again.
                startForeground(foregroundNotificationId, builder.build());
            }
            // After the final alert polling ends, which is why the later branch cannot post
            // another notification.
            if (isFinal) stopAlarm();
        } catch (Exception ex) {
            AppLog.logException("BusArrivalService", ex);
        }
    }

    private void speak(String arrivalMessage) {
        try {
            if (textToSpeech != null) {
                textToSpeech.speak(arrivalMessage, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception ex) {
            AppLog.logException("BusArrivalService", ex);
        }
    }

    private void wakeScreen() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isScreenOn()) {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 5000 ms timeout frees this
                // lock without a release call; the CPU lock is then dropped because the alarm is
                // done.
                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                wl.acquire(5000);
            }
            releaseCpuWakeLock();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling, speech and the CPU lock, then cancels the end timer so it cannot call
        // stopSelf on a destroyed service.
        stopAlarm();
        if (endTimer != null) endTimer.cancel();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The default onStartCommand calls this method, so it runs on every start request and
        // replaces the alarm and stop.
        super.onStart(intent, startId);
        try {
            alarm = AppUtils.getAlarm(intent);
            stop = AppUtils.getStop(intent);

            // Without voice the engine stays null and speak does nothing.
            if (alarm.isVoice()) {
                initTextToSpeech();
            }

            // This is a separate Timer from the polling field, so stopAlarm does not cancel it and
            // the service still stops at the end time. Each onStart replaces the earlier one.
            if (endTimer != null) endTimer.cancel();
            endTimer = new Timer();
            endTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    releaseCpuWakeLock();
                    BusArrivalService.this.stopSelf();
                }
            }, alarm.getServiceEndTime() * 60000L);

            // Polling starts before the wake lock is taken; any failure in this method releases
            // the lock and stops the service.
            startMonitoring();

            acquireCpuWakeLock();
        } catch (Exception ex) {
            AppLog.logException("BusArrivalService", ex);
            releaseCpuWakeLock();
            stopSelf();
        }
    }

    /**
     * Repeated calls leave the existing polling timer in place.
     */
    public void startMonitoring() {
        startTimer();
    }
}
