// Replacement for the sortlistview sample's SortModel, as this app extends it: one station or landmark row.
package com.duguang.baseanimation.ui.listivew.sortlistview;

public class SortModel {
    private String name;
    private String sortLetters;
    private String id;
    private String lineNo;
    private String type;
    private String suggestExit;
    private String stationName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLineNo() {
        return lineNo;
    }

    public void setLineNo(String lineNo) {
        this.lineNo = lineNo;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSuggestExit() {
        return suggestExit;
    }

    public void setSuggestExit(String suggestExit) {
        this.suggestExit = suggestExit;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }
}
