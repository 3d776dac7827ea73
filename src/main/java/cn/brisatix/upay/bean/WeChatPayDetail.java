/*
 * Reads the buyer's openid out of a WeChat order's pay detail text.
 */
package cn.brisatix.upay.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WeChat order's pay detail: the buyer's openid.
 */
public class WeChatPayDetail {
	private String openid;

	/**
	 * Gives null when the text does not parse.
	 */
	public static WeChatPayDetail parseStr(String detail) {
		// Unlike AlipayDetailParser, a missing openid makes the whole result null instead of an
		// empty detail, so callers check for null.
		try {
			WeChatPayDetail payDetail = new WeChatPayDetail();
			payDetail.openid = new JSONObject(detail).getString("openid");
			return payDetail;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	public String getOpenid() {
		return openid;
	}
}
