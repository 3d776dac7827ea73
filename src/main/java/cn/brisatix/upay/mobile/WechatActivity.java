/*
 * WeChat variant of the pay screen: fixes the scan type to WECHAT and builds the result intent
 * from the parsed order and the payer's openid.
 */
package cn.brisatix.upay.mobile;

import android.content.Intent;

import cn.brisatix.upay.PayMethod;
import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.bean.MsgInfo.Category;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.bean.WeChatPayDetail;

/**
 * 微信支付的页面
 */
public class WechatActivity extends BasePayActivity {

	@Override
	public ScanType getScanType() {
		return ScanType.WECHAT;
	}

	@Override
	public void setBackResult(HttpResult result, Category category) {
		OrderResult orderResult = OrderResult.parse(result.getData());
		WeChatPayDetail detail = WeChatPayDetail.parseStr(orderResult.getOrder_pay_detail());
		Intent intent = new Intent();
		// If the detail can't be parsed, no extras are added, yet the result code is still set.
		if (null != detail) {
			intent.putExtra("orderId", orderResult.getOrder_sn());
			intent.putExtra("amount", orderResult.getTotal_fee());
			intent.putExtra("account", detail.getOpenid());
			intent.putExtra("time", orderResult.getCtime());
			intent.putExtra("state", orderResult.getStatus());
			intent.putExtra("batchNo", "");
			intent.putExtra("payMethod", PayMethod.UPAY_WEIXIN.name());
		}
		// 6 for revoke and 7 otherwise, the same codes finishWithError sets for WECHAT.
		setResult(category == MsgInfo.Category.revoke ? 6 : 7, intent);
	}

}
