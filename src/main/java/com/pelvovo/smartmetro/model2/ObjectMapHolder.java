/*
 * Exposes a string-keyed object map that no code here ever assigns.
 */
package com.pelvovo.smartmetro.model2;

import java.util.HashMap;

public class ObjectMapHolder {

    private HashMap<String, Object> values;

    public HashMap<String, Object> getValues() {
        return values;
    }
}
