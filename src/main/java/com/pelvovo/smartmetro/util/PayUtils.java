/*
 * Assembles the quoted key=value order string handed to Alipay from an order's id, texts, price
 * and notify URL.
 */
package com.pelvovo.smartmetro.util;

/**
 * Builds the order string an Alipay payment is started with.
 */
public class PayUtils {

	public static String alipayInfo(String notifyUrl, String orderId, String subject, String body, String price) {
		// Caller values go between the quotes as they are; the service, charset and other fixed
		// fields follow them.
		return "partner=\"YOUR_ALIPAY_PARTNER\"&seller_id=\"YOUR_ALIPAY_SELLER\"&out_trade_no=\"" + orderId
				+ "\"&subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\"" + price + "\"&notify_url=\"" + notifyUrl
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
	}
}
