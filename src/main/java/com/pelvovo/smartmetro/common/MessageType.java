package com.pelvovo.smartmetro.common;

/**
 * Kinds of message in the message center.
 */
public enum MessageType {
    未知, 活动, 订单相关, 通知
}
