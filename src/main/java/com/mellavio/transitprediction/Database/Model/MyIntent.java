/*
 * Holds the string keys for intent extras. Senders and receivers must use the same constant, since
 * an extra put under another key reads back as missing.
 */
package com.mellavio.transitprediction.Database.Model;

/**
 * Keys of the extras that the app's intents carry.
 */
public class MyIntent {
    public static final String stop = "stop";
    public static final String alarm = "alarm";
    public static final String fromBusArrivalService = "fromBusArrivalService";
    public static final String stopBusArrivalService = "stopBusArrivalService";
    public static final String killBusArrivalService = "killBusArrivalService";
    public static final String notificationId = "notificationId";
}
