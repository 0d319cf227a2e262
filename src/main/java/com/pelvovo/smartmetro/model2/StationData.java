/*
 * Observable holder for a station's attribute map, read by the station detail binding. Both
 * constructors ensure a "StationTime" entry, defaulting to "∞:∞"; setData does not add that
 * default. Neither setter calls a notify method.
 */
package com.pelvovo.smartmetro.model2;

import java.util.HashMap;

public class StationData extends android.databinding.BaseObservable {

    private HashMap<String, Object> data;

    public StationData() {
        data = new HashMap<>();
        data.put("StationTime", "∞:∞");
    }

    public StationData(HashMap<String, Object> data) {
        // The caller's map is modified and kept, not copied; a null map throws
        // NullPointerException.
        if (data.get("StationTime")==null) {
            data.put("StationTime", "∞:∞");
        }
        this.data = data;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void putValue(String key, String value) {
        data.put(key, value);
    }
}
