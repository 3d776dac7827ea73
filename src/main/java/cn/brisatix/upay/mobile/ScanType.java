/*
 * Chooses which provider's network calls BasePayActivity and PayTask make.
 */
package cn.brisatix.upay.mobile;

/**
 * 微信与支付宝的区分辨认
 */
public enum ScanType {
	WECHAT, ALIPAY
}
