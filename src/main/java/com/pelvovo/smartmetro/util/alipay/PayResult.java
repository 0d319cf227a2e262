/*
 * Splits Alipay's semicolon-separated answer into the resultStatus and result values, each taken
 * from between its braces; both stay empty for null input.
 */
package com.pelvovo.smartmetro.util.alipay;

/**
 * The answer of an Alipay payment, "resultStatus={9000};memo={...};result={...}": 9000 paid,
 * 8000 being confirmed, anything else failed.
 */
public class PayResult {
	private String resultStatus = "", result = "";

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			// "resultStatus={9000}" gives 9000, the text between the first "={" and the last "}".
			String value = part.substring(part.indexOf("={") + 2, part.lastIndexOf("}"));
			// resultStatus is tested first because it also starts with "result".
			if (part.startsWith("resultStatus")) {
				resultStatus = value;
			} else if (part.startsWith("result")) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
