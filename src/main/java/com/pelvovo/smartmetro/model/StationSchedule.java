package com.pelvovo.smartmetro.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A station's status ("1" running, "2" stopped, "-1" no times) with its coming run times.
 */
public class StationSchedule {
    private String status;
    private ArrayList<HashMap<String, String>> runTimes;

    public StationSchedule(String status, ArrayList<HashMap<String, String>> runTimes) {
        this.status = status;
        this.runTimes = runTimes;
    }

    public String getStatus() {
        return status;
    }

    public ArrayList<HashMap<String, String>> getRunTimes() {
        return runTimes;
    }
}
