/*
 * Two pay methods, WeChat and Alipay, that a payment's result can carry.
 */
package cn.brisatix.upay;

/**
 * The pay method named in a payment's result.
 */
public enum PayMethod {
	UPAY_WEIXIN, UPAY_ALIPAY
}
