/*
 * Implemented by the caller of RevokePasswordDialog; one of the two methods is called when the
 * dialog closes.
 */
package cn.brisatix.upay.dialog;

/**
 * The answer of the manager password dialog.
 */
public interface PasswordCallback {
	void onPwdSuccess();

	void onCancel();
}
