/*
 * Polls the order's status every 5 seconds using the activity's store and orderSn, posting
 * outcomes to the activity's handler. Status 1 posts 20001 with the result, status 404 posts 4004,
 * and the twelfth pass posts 3333; each of these stops the loop.
 */
package cn.brisatix.upay.mobile;

import android.os.Message;
import android.util.Log;

import cn.brisatix.upay.bean.HttpResult;
import cn.brisatix.upay.bean.OrderResult;
import cn.brisatix.upay.network.UpayNetwork;

class OrderPollThread extends Thread {
	private boolean polling = true;
	final BasePayActivity activity;

	OrderPollThread(BasePayActivity basePayActivity) {
		activity = basePayActivity;
	}

	@Override
	public void run() {
		int i = 0;
		while (polling) {
			try {
				i++;
				// The sleep comes before each query, so the first query is 5 seconds after start
				// and twelve passes take about 60 seconds.
				sleep(5000);
				// On the twelfth pass the query still runs after the timeout is posted, so a
				// status of 1 then sends 20001 after 3333.
				if (i >= 12) {
					activity.handler.sendEmptyMessage(3333);
					polling = false;
				}
				HttpResult result = UpayNetwork.queryOrder(activity.store.getBrisatix_store_id(), activity.store.getBrisatix_appid(), activity.store.getBrisatix_appkey(), activity.orderSn);

				if (null != result && result.getCode() == 10000) {
					OrderResult orderResult = OrderResult.parse(result.getData());
					Log.e("TAG", "-------orderResult.getStatus()------------" + orderResult.getStatus());
					// 订单处理成功
					if (orderResult.getStatus() == 1) {
						Message msg = activity.handler.obtainMessage();
						msg.obj = result;
						msg.what = 20001;
						activity.handler.sendMessage(msg);
						polling = false;
					} else if (orderResult.getStatus() == 404) {
						activity.handler.sendEmptyMessage(4004);
						polling = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
