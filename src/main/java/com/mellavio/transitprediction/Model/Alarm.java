/*
 * Immutable alarm settings, Serializable so they travel as the alarm extra and are read back with
 * AppUtils.getAlarm.
 */
package com.mellavio.transitprediction.Model;

import java.io.Serializable;

/**
 * An arrival alarm: the trip to watch, how many minutes before its arrival to alarm, whether to
 * count down aloud, and after how many minutes to give up.
 */
public class Alarm implements Serializable {
    /**
     * Matched against the entries of Prediction.getTrips; the tests watch "t2".
     */
    private final String trip_id;
    private final int remindBefore;
    private final boolean voice;
    /**
     * The tests expect 0 to make the service stop itself right away, and a later start to replace
     * this value.
     */
    private final int serviceEndTime;

    public Alarm(String trip_id, int remindBefore, boolean voice, int serviceEndTime) {
        this.trip_id = trip_id;
        this.remindBefore = remindBefore;
        this.voice = voice;
        this.serviceEndTime = serviceEndTime;
    }

    public String getTrip_id() {
        return trip_id;
    }

    public int getRemindBefore() {
        return remindBefore;
    }

    public boolean isVoice() {
        return voice;
    }

    public int getServiceEndTime() {
        return serviceEndTime;
    }
}
