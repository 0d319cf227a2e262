package com.pelvovo.smartmetro.common;

/**
 * Pay channels (the ChannelPay value of card binding).
 */
public enum PayChannel {
    银联交通出行(23);

    private final int code;

    PayChannel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
