package com.pelvovo.smartmetro.util;

/**
 * Text of a refund's status (10 applied, 20 in progress, 30 refunded, 40 refused).
 */
public class RefundStatusText {
    public static String getStatusText(int status) {
        switch (status) {
            case 10:
                return "退款申请已提交";
            case 20:
                return "退款处理中";
            case 30:
                return "已退款";
            case 40:
                return "退款失败";
            default:
                return "";
        }
    }
}
