/*
 * Watches the scanner page's text field and ends the scan once the input looks complete. That
 * happens at exactly 18 characters, or when the last character typed is not a digit.
 */
package zenravex;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

class InputTextWatcher implements TextWatcher
{
    final CaptureActivity activity;

    InputTextWatcher(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // At exactly 18 characters the whole text is sent, whatever it contains.
        if(s.length() == 18) {
            activity.finishWithResult(s.toString(), CaptureActivity.SCAN_SUCCESS);
        }else {
            String code = s.toString();
            if(TextUtils.isEmpty(code))
                return;

            // Example: "12345#" ends in a non-digit, so the text is cut before the first
            // occurrence of that character, giving "12345". Empty text has already returned above.
            char lastChar = code.charAt(code.length() - 1);
            if(!Character.isDigit(lastChar)) {
                int charIndex = code.indexOf(lastChar);
                code = code.substring(0, charIndex);
                activity.finishWithResult(code, CaptureActivity.SCAN_SUCCESS);
            }
        }
    }
}
