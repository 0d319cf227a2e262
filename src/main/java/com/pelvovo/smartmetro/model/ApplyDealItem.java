/*
 * Holds one appeal row for display: title, status, time and station are set once in the
 * constructor and only read through the getters.
 */
package com.pelvovo.smartmetro.model;

/**
 * One appeal row: title, status (0, 1 or other), time and station.
 */
public class ApplyDealItem {
    private String title;
    /**
     * Kept exactly as given; no range is checked here.
     */
    private int status;
    private String time;
    private String station;

    public ApplyDealItem(String title, int status, String time, String station) {
        this.title = title;
        this.status = status;
        this.time = time;
        this.station = station;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public String getStation() {
        return station;
    }
}
