/*
 * Receives the text that TextInputDialog's OK button hands over, possibly empty.
 */
package cn.brisatix.upay.dialog;

public interface OnTextInputListener {
	void onTextInput(String text);
}
