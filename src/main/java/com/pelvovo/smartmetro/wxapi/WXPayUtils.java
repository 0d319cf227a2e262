package com.pelvovo.smartmetro.wxapi;

import com.pelvovo.smartmetro.http.MD5;

import org.apache.http.NameValuePair;

import java.util.List;
import java.util.Random;

/**
 * The random string, time stamp and signature of a WeChat pay request. The signature is the
 * upper-case MD5 of "k1=v1&k2=v2&...&key=" + the merchant key, the pairs in the order given.
 */
public class WXPayUtils {
	private static final String API_KEY = "YOUR_WECHAT_API_KEY";

	public String genNonceStr() {
		return MD5.encode(String.valueOf(new Random().nextInt(10000)));
	}

	public long genTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	public String genAppSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			sb.append(pair.getName()).append('=').append(pair.getValue()).append('&');
		}
		return MD5.encode(sb.append("key=").append(API_KEY).toString()).toUpperCase();
	}
}
