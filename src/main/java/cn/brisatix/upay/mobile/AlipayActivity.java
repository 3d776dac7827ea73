/*
 * Alipay variant of the pay screen: fixes the scan type to ALIPAY and packs the parsed order into
 * the result intent.
 */
package cn.brisatix.upay.mobile;

import android.content.Intent;

import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.bean.AlipayPayDetail;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo.Category;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.util.AlipayDetailParser;

/**
 * 支付宝支付的页面
 */
public class AlipayActivity extends BasePayActivity {

	@Override
	public ScanType getScanType() {
		return ScanType.ALIPAY;
	}

	@Override
	public void setBackResult(HttpResult result, Category category) {
		OrderResult orderResult = OrderResult.parse(result.getData());
		// The pay detail is a second parse of a string inside the order; its buyer logon id
		// becomes the "account" extra.
		AlipayPayDetail detail = AlipayDetailParser.parse(orderResult.getOrder_pay_detail());
		Intent intent = new Intent();
		intent.putExtra("orderId", orderResult.getOrder_sn());
		intent.putExtra("amount", orderResult.getTotal_fee());
		intent.putExtra("account", detail.getBuyer_logon_id());
		intent.putExtra("time", orderResult.getCtime());
		intent.putExtra("state", orderResult.getStatus());
		intent.putExtra("batchNo", "");
		intent.putExtra("payMethod", PayMethod.UPAY_ALIPAY.name());
		// Uses the same codes that finishWithError sets for ALIPAY, 1 for revoke and 2 otherwise,
		// so the caller tells success from failure by the "state" extra.
		setResult(category == Category.revoke ? 1 : 2, intent);
	}
}
