/*
 * Click listener that finishes the BasePayActivity it was built with.
 */
package cn.brisatix.upay.mobile;

import android.view.View;

/**
 * The result screen's OK button closes the screen; its result is already set.
 */
class ErrorButtonListener implements View.OnClickListener {
	/**
	 * Held so that the click finishes that same screen.
	 */
	final BasePayActivity activity;

	ErrorButtonListener(BasePayActivity basePayActivity) {
		activity = basePayActivity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
