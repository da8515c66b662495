/*
 * Immutable values for one group of the prediction answer, built by
 * PredictionFetcher.toPrediction. The lists are stored as passed, not copied, so the caller must
 * not change them afterwards.
 */
package com.mellavio.transitprediction.Model;

import java.util.List;

/**
 * The coming departures of one route and direction at a stop. minutes and trips are parallel:
 * the trip at an index leaves in the minutes at the same index.
 */
public class Prediction {
    private final String route;
    private final String towards;
    /**
     * fancyTowards and branch are the texts the tests expect in notifications and speech.
     */
    private final String fancyTowards;
    private final String branch;
    /**
     * Null, not empty, when the answer had no minutes array; trips works the same way.
     */
    private final List<Integer> minutes;
    private final List<String> trips;

    public Prediction(String route, String towards, String fancyTowards, String branch, List<Integer> minutes, List<String> trips) {
        this.route = route;
        this.towards = towards;
        this.fancyTowards = fancyTowards;
        this.branch = branch;
        this.minutes = minutes;
        this.trips = trips;
    }

    public String getRoute() {
        return route;
    }

    public String getTowards() {
        return towards;
    }

    public String getFancyTowards() {
        return fancyTowards;
    }

    public String getBranch() {
        return branch;
    }

    public List<Integer> getMinutes() {
        return minutes;
    }

    public List<String> getTrips() {
        return trips;
    }
}
