/*
 * An immutable stop, Serializable so it can travel as an intent extra. PredictionFetcher sends
 * only its id to the server; route and towards travel with it.
 */
package com.mellavio.transitprediction.Database.Model;

import java.io.Serializable;

/**
 * A stop, served by one route in one direction.
 */
public class Stop implements Serializable {
    private final String stopId;
    private final String route;
    private final String towards;

    public Stop(String stopId, String route, String towards) {
        this.stopId = stopId;
        this.route = route;
        this.towards = towards;
    }

    public String getStopId() {
        return stopId;
    }

    public String getRoute() {
        return route;
    }

    public String getTowards() {
        return towards;
    }
}
