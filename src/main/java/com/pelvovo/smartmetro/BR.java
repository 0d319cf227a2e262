package com.pelvovo.smartmetro;

/**
 * Property ids of the data bindings: _all notifies every property of an observable.
 */
public class BR {
    public static final int _all = 0;
}
