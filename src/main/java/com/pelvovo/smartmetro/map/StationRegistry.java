/*
 * Keeps stations in insertion order and finds them by linear scan, returning the first match or
 * null. findByName compares the station code, not the name. The get-prefixed methods forward to
 * these lookups.
 */
package com.pelvovo.smartmetro.map;

import android.text.TextUtils;

import java.util.ArrayList;

public class StationRegistry {
    private ArrayList<Station> stations;

    public StationRegistry() {
        stations = new ArrayList<>();
    }

    public void add(Station station) {
        stations.add(station);
    }

    public Station get(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
        return stations.get(index);
    }

    public Station findById(int stationId) {
        for (Station station : stations) {
            if (station.getStationId() == stationId) return station;
        }
        return null;
    }

    public Station findByName(String name) {
        for (Station station : stations) {
            if (TextUtils.equals(station.getStationCode(), name)) return station;
        }
        return null;
    }

    // Transfer stations share one label across their line-specific codes.
    public String getLabel(String stationCode) {
        // The fixed code pairs are checked inside the loop, so they only apply when the registry
        // holds at least one station; with an empty registry, "0110" comes back unchanged.
        // Otherwise the first station with a matching code supplies its name, and an unknown code
        // is returned as is.
        for (Station station : stations) {

            if (TextUtils.equals(stationCode, "0110") || TextUtils.equals(stationCode, "0242"))
                return "鼓楼";

            else if (TextUtils.equals(stationCode, "0114") || TextUtils.equals(stationCode, "0341"))
                return "樱花公园";

            else if (TextUtils.equals(stationCode, "0247") || TextUtils.equals(stationCode, "0345"))
                return "大通桥";
            else if (TextUtils.equals(station.getStationCode(), stationCode))
                return station.getStationName();
        }

        return stationCode;
    }

    public int size() {
        return stations.size();
    }

    public Station getStationAt(int index) { return get(index); }

    public Station getStationById(int stationId) { return findById(stationId); }

    public Station getStationByCode(String code) { return findByName(code); }

    public int getStationCount() { return size(); }

    public String getStationName(String stationCode) { return getLabel(stationCode); }
}
