package zenravex;

import android.view.KeyEvent;
import android.view.View;

class InputKeyListener implements View.OnKeyListener
{
    final CaptureActivity activity;

    InputKeyListener(CaptureActivity captureActivity)
    {
        this.activity = captureActivity;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Any key outside 0–9, such as Enter, ends the scan with the field's current text, once on
        // key down.
        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9))
            activity.finishWithResult(activity.inputText.getText().toString(), CaptureActivity.SCAN_SUCCESS);

        // Returning false lets the field still handle the key.
        return false;
    }

}
