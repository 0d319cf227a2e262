/*
 * Serializable bean holding a key, value, count, label and description, each read and written
 * through its own getter and setter with no checks, so nulls and any int count pass through
 * unchanged.
 */
package com.pelvovo.smartmetro.model;

import java.io.Serializable;

public class LabeledEntry implements Serializable{
    private String key;
    private String value;
    /**
     * Primitive, so it reads 0 until setCount is called, while the String fields read null.
     */
    private int count;
    private String label;
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
