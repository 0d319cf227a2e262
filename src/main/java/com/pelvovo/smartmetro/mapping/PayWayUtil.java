package com.pelvovo.smartmetro.mapping;

import com.pelvovo.smartmetro.common.PayChannel;

/**
 * Name of the pay channel a trade was paid through (its ChannelPay value).
 */
public class PayWayUtil {

    public static String getPayWayName(int channelPay) {
        for (PayChannel channel : PayChannel.values()) {
            if (channel.getCode() == channelPay) return channel.name();
        }
        return "";
    }
}
