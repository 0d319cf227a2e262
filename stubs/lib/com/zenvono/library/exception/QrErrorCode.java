// Stand-in for the Zenvono QR library (vendor gate protocol, not available): QR error codes.
package com.zenvono.library.exception;

public enum QrErrorCode {
    QRCODE_PHONE_TIME_ERROR(1);

    private final int code;

    QrErrorCode(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
