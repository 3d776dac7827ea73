/*
 * Turns the scanner's broadcast into a cancel or a handler message for the activity.
 */
package cn.brisatix.upay.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import cn.brisatix.upay.util.NumberUtil;
import zenravex.CaptureActivity;

class ScanResultReceiver extends BroadcastReceiver {
	final BasePayActivity activity;

	ScanResultReceiver(BasePayActivity basePayActivity) {
		activity = basePayActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == intent)
			return;
		// A missing result code defaults to SCAN_CANCEL, so such a broadcast ends the flow.
		int code = intent.getIntExtra(CaptureActivity.ARG_RESULT_CODE, CaptureActivity.SCAN_CANCEL);
		String data = intent.getStringExtra(CaptureActivity.ARG_SCAN_RESULT);
		if (code == CaptureActivity.SCAN_CANCEL) {
			activity.finishCancelled();
		} else if (NumberUtil.isNumeric(data)) {
			Message msg = activity.handler.obtainMessage();
			msg.what = 20000;
			msg.obj = data;
			activity.handler.sendMessage(msg);
		} else {
			Message msg = activity.handler.obtainMessage();
			msg.what = 20004;
			msg.obj = TextUtils.isEmpty(data) ? "ERROR" : data;
			activity.handler.sendMessage(msg);
		}
	}

}
