/*
 * Holds one station's id, name, index, line number, map coordinates and code, all set at
 * construction. The alias getters return the same fields: getMapX and getPinX both return xPos,
 * and getMapY and getPinY both return yPos.
 */
package com.pelvovo.smartmetro.map;

public class Station {
    private int stationId;
    private String stationName;
    private int index;
    private int lineNumber;
    private int xPos;
    private int yPos;
    private String stationCode;


    /**
     * The code is the last argument, after the coordinates; StationRegistry matches on it in its
     * code lookups.
     */
    public Station(int stationId, String stationName, int index, int lineNumber, int xPos, int yPos,String stationCode) {
        this.stationId = stationId;
        this.stationName = stationName;
        this.index = index;
        this.lineNumber = lineNumber;
        this.xPos = xPos;
        this.yPos = yPos;
        this.stationCode=stationCode;
    }

    public int getStationId() {
        return stationId;
    }

    public int getIndex() {
        return index;
    }

    public int getXPos() {
        return xPos;
    }

    public int getYPos() {
        return yPos;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationCode(){return stationCode;}

    public int getId() { return getStationId(); }

    public String getName() { return getStationName(); }

    public String getCode() { return getStationCode(); }

    public int getMapX() { return getXPos(); }

    public int getMapY() { return getYPos(); }

    public int getPinX() { return getXPos(); }

    public int getPinY() { return getYPos(); }
}
