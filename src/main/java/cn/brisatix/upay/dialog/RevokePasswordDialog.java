/*
 * Refund confirmation dialog that compares the typed text with the password handed in and reports
 * to a PasswordCallback; its layout and texts are looked up by name in the host app's resources.
 */
package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.brisatix.upay.util.ResourceHelper;

/**
 * Shows the amount to refund and asks for the manager password. The right password closes it and
 * calls onPwdSuccess; a wrong one is told in the dialog, which stays; cancel calls onCancel.
 */
public class RevokePasswordDialog extends Dialog implements View.OnClickListener {

	private final String password;
	private final long amount;
	private final PasswordCallback callback;
	private final ResourceHelper resHelper;
	private EditText etPassword;
	private TextView tvError;

	public RevokePasswordDialog(Context context, String password, long amount, PasswordCallback callback) {
		super(context);
		this.password = password;
		this.amount = amount;
		this.callback = callback;
		// The helper uses the context's package, so the layout, ids and strings must exist in that
		// app's R class.
		resHelper = new ResourceHelper(context.getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(resHelper.getLayout("upay_dialog_password"));
		// Only the buttons answer, so the callback always hears the outcome.
		setCancelable(false);
		TextView tvAmount = findViewById(resHelper.getId("tv_refund_amount"));
		// The amount is divided by 100.0 before formatting, so an amount of 1250 passes 12.5 to
		// the format string.
		tvAmount.setText(getContext().getString(resHelper.getString("brisatix_upay_text_refund_amount"), amount / 100.0));
		etPassword = findViewById(resHelper.getId("et_password"));
		tvError = findViewById(resHelper.getId("tv_password_error"));
		findViewById(resHelper.getId("dialog_btn_ok")).setOnClickListener(this);
		findViewById(resHelper.getId("dialog_btn_cancel")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == resHelper.getId("dialog_btn_ok")) {
			// A plain text comparison: a null password never matches, and an empty one matches an
			// empty field.
			if (etPassword.getText().toString().equals(password)) {
				// Dismissed before the callback, so the dialog is already closed when the caller
				// continues.
				dismiss();
				callback.onPwdSuccess();
			} else {
				// On a wrong password the error text shows and the field is cleared for a new try;
				// the dialog stays open and neither callback method runs.
				tvError.setText(resHelper.getString("brisatix_upay_text_password_wrong"));
				tvError.setVisibility(View.VISIBLE);
				etPassword.setText("");
			}
		} else {
			// Any click that is not OK counts as cancel.
			dismiss();
			callback.onCancel();
		}
	}
}
