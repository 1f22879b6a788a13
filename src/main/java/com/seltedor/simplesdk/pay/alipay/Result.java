/*
 * Splits Alipay's raw payment answer on semicolons and keeps the three braced values. A part that
 * is missing or not in key={value} form leaves its field null, and empty input leaves all three
 * null.
 */
package com.seltedor.simplesdk.pay.alipay;

import android.text.TextUtils;

/**
 * Alipay's answer to a payment, given as resultStatus={...};memo={...};result={...}.
 */
public class Result {
	String resultStatus;
	String result;
	String memo;

	public Result(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String resultParam : rawResult.split(";")) {
			// resultStatus must be tested before result, since it also starts with "result":
			// swapped, "resultStatus={9000}" would go to getValue with the prefix "result={", fail
			// to match, and overwrite result with null.
			if (resultParam.startsWith("resultStatus")) {
				resultStatus = getValue(resultParam, "resultStatus");
			} else if (resultParam.startsWith("result")) {
				result = getValue(resultParam, "result");
			} else if (resultParam.startsWith("memo")) {
				memo = getValue(resultParam, "memo");
			}
		}
	}

	private String getValue(String content, String key) {
		String prefix = key + "={";
		// The last closing brace is used, so a value that itself contains one keeps it:
		// "memo={a}b}" gives "a}b".
		int end = content.lastIndexOf("}");
		if (!content.startsWith(prefix) || end < prefix.length()) {
			return null;
		}
		return content.substring(prefix.length(), end);
	}
}
