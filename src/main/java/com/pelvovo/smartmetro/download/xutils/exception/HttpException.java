package com.pelvovo.smartmetro.download.xutils.exception;

/**
 * A download that failed: the cause, or the HTTP status the server answered.
 */
public class HttpException extends Exception {

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
