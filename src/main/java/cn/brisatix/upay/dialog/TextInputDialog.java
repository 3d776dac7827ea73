/*
 * Small dialog with one text field whose content goes to an OnTextInputListener when OK is
 * pressed; cancel just closes it.
 */
package cn.brisatix.upay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import cn.brisatix.upay.util.ResourceHelper;

/**
 * A text field with OK and cancel: OK hands the text to the listener and closes.
 */
public class TextInputDialog extends Dialog implements View.OnClickListener {

	private final ResourceHelper resHelper;
	/**
	 * Must be set before the user can press OK, since onClick calls it without a check.
	 */
	private OnTextInputListener listener;
	private EditText etText;

	public TextInputDialog(Context context) {
		super(context);
		resHelper = new ResourceHelper(context.getPackageName());
	}

	public void setOnTextInputListener(OnTextInputListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as the window requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(resHelper.getLayout("upay_dialog_text_input"));
		etText = findViewById(resHelper.getId("et_text"));
		findViewById(resHelper.getId("dialog_btn_ok")).setOnClickListener(this);
		findViewById(resHelper.getId("dialog_btn_cancel")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons close the dialog first; only OK then calls the listener, with the field's
		// text, which may be empty. Closing by the back key tells the listener nothing, since no
		// cancel listener is set.
		dismiss();
		if (v.getId() == resHelper.getId("dialog_btn_ok")) {
			listener.onTextInput(etText.getText().toString());
		}
	}
}
