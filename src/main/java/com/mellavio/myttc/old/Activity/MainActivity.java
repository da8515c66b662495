/*
 * When its starting intent carries the stopBusArrivalService extra, this activity stops
 * BusArrivalService on creation. Only the extra's presence is checked, not its value, and the
 * activity sets no layout.
 */
package com.mellavio.myttc.old.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mellavio.myttc.old.Service.BusArrivalService;
import com.mellavio.transitprediction.Database.Model.MyIntent;

/**
 * The launcher activity that the alarm's notifications open. Here it only does the alarm's part:
 * opened from the final alarm, it stops BusArrivalService.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(MyIntent.stopBusArrivalService)) {
            stopService(new Intent(this, BusArrivalService.class));
        }
    }
}
