/*
 * Parses one order from the data text of a server answer into plain fields that the getters read.
 */
package cn.brisatix.upay.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as the payment server answers it. Status 0 waits for the buyer, 1 is paid, 2 is
 * refunded and 404 is closed.
 */
public class OrderResult {
	private String order_sn;
	private long total_fee;
	private String ctime;
	private int status;
	/**
	 * A JSON text that WeChatPayDetail.parseStr and AlipayDetailParser.parse read.
	 */
	private String order_pay_detail;

	/**
	 * Gives null when the text is no order.
	 */
	public static OrderResult parse(String json) {
		// order_sn and status are required: if either is missing or mistyped, the parse throws and
		// the whole result is null; total_fee falls back to 0 and the other texts to the empty
		// text.
		try {
			JSONObject object = new JSONObject(json);
			OrderResult order = new OrderResult();
			order.order_sn = object.getString("order_sn");
			order.total_fee = object.optLong("total_fee");
			order.ctime = object.optString("ctime");
			order.status = object.getInt("status");
			order.order_pay_detail = object.optString("order_pay_detail");
			return order;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	public String getOrder_sn() {
		return order_sn;
	}

	public long getTotal_fee() {
		return total_fee;
	}

	public String getCtime() {
		return ctime;
	}

	public int getStatus() {
		return status;
	}

	public String getOrder_pay_detail() {
		return order_pay_detail;
	}
}
