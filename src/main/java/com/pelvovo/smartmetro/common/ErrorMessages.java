package com.pelvovo.smartmetro.common;

/**
 * Text shown for a server error code; callers add the server Message to "未知错误".
 */
public class ErrorMessages {
    public static String getMessage(int code) {
        switch (code) {
            case 500:
                return "请检查网络";
            case 4123:
                return "请先登录或注册账号";
            case 4206:
                return "登录状态已过期，请重新登录";
            default:
                return "未知错误";
        }
    }
}
