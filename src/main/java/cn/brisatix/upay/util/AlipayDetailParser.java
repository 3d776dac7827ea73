/*
 * Turns an Alipay order's pay detail text into an AlipayPayDetail and never gives null.
 */
package cn.brisatix.upay.util;

import org.json.JSONException;
import org.json.JSONObject;

import cn.brisatix.upay.bean.AlipayPayDetail;

public class AlipayDetailParser {

	/**
	 * Reads an Alipay order's pay detail. A text that does not parse gives an empty detail.
	 */
	public static AlipayPayDetail parse(String detail) {
		AlipayPayDetail payDetail = new AlipayPayDetail();
		try {
			// optString with a null fallback leaves the logon id null when the key is absent,
			// rather than the empty text.
			payDetail.setBuyer_logon_id(new JSONObject(detail).optString("buyer_logon_id", null));
		} catch (JSONException | NullPointerException e) {
			// left empty
		}
		return payDetail;
	}
}
