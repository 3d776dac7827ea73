/*
 * Reads the payment server's JSON answer into a code, a message and the data as text, which
 * OrderResult then parses.
 */
package cn.brisatix.upay.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment server's answer: code 10000 is success; data is the order as JSON text.
 */
public class HttpResult {
	private int code;
	private String msg;
	private String data;

	/**
	 * A missing or non-numeric code throws; a missing msg gives the empty text; data of any JSON
	 * kind is kept as its JSON text, or null when absent.
	 */
	public static HttpResult parse(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		HttpResult result = new HttpResult();
		result.code = object.getInt("code");
		result.msg = object.optString("msg");
		result.data = object.has("data") ? object.get("data").toString() : null;
		return result;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getData() {
		return data;
	}
}
