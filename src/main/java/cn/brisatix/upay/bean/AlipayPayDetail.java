/*
 * Holds the one value read from an Alipay order's pay detail, filled by AlipayDetailParser.
 */
package cn.brisatix.upay.bean;

/**
 * An Alipay order's pay detail: the buyer's logon id.
 */
public class AlipayPayDetail {
	private String buyer_logon_id;

	public String getBuyer_logon_id() {
		return buyer_logon_id;
	}

	public void setBuyer_logon_id(String buyer_logon_id) {
		this.buyer_logon_id = buyer_logon_id;
	}
}
