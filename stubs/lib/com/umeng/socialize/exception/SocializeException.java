// Stand-in for the Umeng Social SDK 4.x (sign-in service): the error passed to auth listeners.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {

    public SocializeException(String message) {
        super(message);
    }
}
