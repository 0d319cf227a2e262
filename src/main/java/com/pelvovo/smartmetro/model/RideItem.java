package com.pelvovo.smartmetro.model;

/**
 * One gate passage of a QR ride: type 7 = entry, 8 = exit, the station name and the time.
 */
public class RideItem {
    private int type;
    private String title;
    private String time;

    public RideItem(int type, String title, String time) {
        this.type = type;
        this.title = title;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getTimeAcross() {
        return time;
    }
}
