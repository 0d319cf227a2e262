// Stand-in for the Zenvono QR library (vendor gate protocol, not available): a QR data error.
package com.zenvono.library.exception;

public class QrException extends Exception {

    private final QrErrorCode errorCode;

    public QrException(QrErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public QrErrorCode getErrorCode() {
        return errorCode;
    }
}
