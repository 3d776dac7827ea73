/*
 * Connects the password dialog to the activity: a correct password starts the refund for the
 * stored orderId, and cancel closes with result 5.
 */
package cn.brisatix.upay.mobile;

import cn.brisatix.upay.dialog.PasswordCallback;

class RevokeCallback implements PasswordCallback {
	final BasePayActivity activity;

	RevokeCallback(BasePayActivity basePayActivity) {
		activity = basePayActivity;
	}

	@Override
	public void onPwdSuccess() {
		activity.revokeOrder(activity.orderId);
	}

	@Override
	public void onCancel() {
		activity.setResult(5);
		activity.finish();
	}
}
