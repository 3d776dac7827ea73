/*
 * Holds the Category enum that tells a pay screen whether to pay or refund.
 */
package cn.brisatix.upay.bean;

public class MsgInfo {

	/**
	 * The extra "category" of a pay screen: checkout pays, revoke refunds.
	 */
	public enum Category {
		checkout, revoke
	}
}
