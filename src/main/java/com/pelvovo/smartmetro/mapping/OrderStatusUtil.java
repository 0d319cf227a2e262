package com.pelvovo.smartmetro.mapping;

/**
 * Text of a QR trade status: 280 unpaid, 290/300/550 paid, 710 appeal done.
 */
public class OrderStatusUtil {

    public static String getStatusName(String status) {
        switch (status) {
            case "280":
                return "待支付";
            case "290":
            case "300":
            case "550":
                return "已支付";
            case "710":
                return "申诉完成";
            default:
                return "";
        }
    }
}
