package com.pelvovo.smartmetro.common;

/**
 * The metro channels the app serves, with their channel ids.
 */
public enum ChannelType {
    上海地铁(15), 合肥地铁(25), 宁波地铁(12), 杭州地铁(18), 温州地铁(102);

    private final int code;

    ChannelType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public int getCode() {
        return code;
    }

    public int getChannel() {
        return code;
    }

    public int value() {
        return code;
    }

    public int getChannelId() {
        return code;
    }

    /** Null for an id no channel has. */
    public static ChannelType fromCode(int code) {
        for (ChannelType type : values()) {
            if (type.code == code) return type;
        }
        return null;
    }

    public static ChannelType fromChannel(int code) {
        return fromCode(code);
    }
}
