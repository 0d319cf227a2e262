package com.pelvovo.smartmetro.model;

import java.util.HashMap;

/**
 * One station of the station picker: code, name, landmark, index letter and line tags.
 */
public class StationInfo {
    private String code;
    private String name;
    private String landmark;
    private String letter;
    private String line;

    public StationInfo(String code, String name, String landmark, String letter, String line) {
        this.code = code;
        this.name = name;
        this.landmark = landmark;
        this.letter = letter;
        this.line = line;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLandmark() {
        return landmark;
    }

    public String getLetter() {
        return letter;
    }

    public String getLine() {
        return line;
    }

    // The keys of the server's station items, as the picker's callers read them.
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Code", code);
        map.put("Name", name);
        map.put("Landmark", landmark);
        map.put("Letter", letter);
        map.put("Line", line);
        return map;
    }
}
