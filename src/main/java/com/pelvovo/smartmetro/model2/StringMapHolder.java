/*
 * Holds a string-to-string map. The constructor keeps the caller's map itself, so later changes
 * show through getValues; the no-argument constructor leaves it null.
 */
package com.pelvovo.smartmetro.model2;

import java.util.HashMap;

public class StringMapHolder {

    private HashMap<String, String> values;

    public StringMapHolder() {

    }

    public StringMapHolder(HashMap<String, String> values) {
        this.values = values;
    }

    public HashMap<String, String> getValues() {
        return values;
    }
}
