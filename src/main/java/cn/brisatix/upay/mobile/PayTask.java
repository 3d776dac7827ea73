/*
 * Sends the scanned code as one payment request off the main thread, then passes the reply to the
 * activity on the main thread.
 */
package cn.brisatix.upay.mobile;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.network.UpayNetwork;

class PayTask extends AsyncTask<String, Void, HttpResult> {
	final BasePayActivity activity;

	PayTask(BasePayActivity basePayActivity) {
		activity = basePayActivity;
	}

	@Override
	protected HttpResult doInBackground(String... params) {
		switch (activity.scanType) {
		case WECHAT:
			// The code is trimmed, and an empty subject is replaced with the default text.
			return UpayNetwork.weChatPay(activity.store.getBrisatix_store_id(), activity.store.getBrisatix_appid(), activity.store.getBrisatix_appkey(), activity.amount, params[0].trim(),
					TextUtils.isEmpty(activity.subject) ? "默认商品" : activity.subject, activity.linkOrderId);
		case ALIPAY:
			return UpayNetwork
					.alipay(activity.store.getBrisatix_store_id(), activity.store.getBrisatix_appid(), activity.store.getBrisatix_appkey(), activity.amount, params[0].trim(), TextUtils.isEmpty(activity.subject) ? "默认商品" : activity.subject, activity.linkOrderId);
		}
		// Reached only for a scan type with no case, and then treated as a network error.
		return null;
	}

	@Override
	protected void onPostExecute(HttpResult result) {
		super.onPostExecute(result);
		// null gives error 60001; code 10000 goes to handleQueryResult; any other code is shown
		// with the server's message.
		if (null != result) {
			if (result.getCode() == 10000) {
				activity.handleQueryResult(result);
			} else {
				activity.finishWithError(result.getMsg(), result.getCode());
			}
		} else {
			activity.finishWithError("付款失败:\n网络错误", 60001);
		}
	}
}
