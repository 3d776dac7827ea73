/*
 * Receives text typed in the manual input dialog and ends the scan with it as a SCAN_SUCCESS
 * result.
 */
package zenravex;

import cn.brisatix.upay.dialog.OnTextInputListener;

class TextInputListener implements OnTextInputListener
{
    final CaptureActivity activity;

    TextInputListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onTextInput(String text) {
        activity.finishWithResult(text, CaptureActivity.SCAN_SUCCESS);
    }

}
