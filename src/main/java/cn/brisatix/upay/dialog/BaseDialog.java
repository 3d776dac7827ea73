/*
 * Dialog base that holds a two-button callback for subclasses to call on their positive and
 * negative buttons.
 */
package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that reports its buttons to a callback that the merchant app sets.
 */
public class BaseDialog extends Dialog {

	/**
	 * Null until setCallback runs.
	 */
	protected DialogCallback callback;

	public BaseDialog(Context context) {
		super(context);
	}

	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	public interface DialogCallback {
		void onPosClick();

		void onNegClick();
	}
}
