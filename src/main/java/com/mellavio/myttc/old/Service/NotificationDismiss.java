/*
 * Each broadcast stops BusArrivalService only when killBusArrivalService is exactly 1, and then
 * always cancels the notification whose id is in notificationId. An intent without that id cancels
 * notification 0, and one without the flag leaves the service running.
 */
package com.mellavio.myttc.old.Service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellavio.transitprediction.Database.Model.MyIntent;

/**
 * Receives the notifications' Cancel action and the final alarm's dismissal: stops
 * BusArrivalService and removes the notification whose id the intent carries.
 */
public class NotificationDismiss extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(MyIntent.killBusArrivalService, 0) == 1) {
            context.stopService(new Intent(context, BusArrivalService.class));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(intent.getIntExtra(MyIntent.notificationId, 0));
    }
}
