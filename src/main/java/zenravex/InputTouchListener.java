/*
 * Touching the scanner page field switches it from the TYPE_NULL set by CaptureActivity to plain
 * text input; the touch itself is not consumed.
 */
package zenravex;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

class InputTouchListener implements View.OnTouchListener
{
    final CaptureActivity activity;

    InputTouchListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        activity.inputText.setInputType(InputType.TYPE_CLASS_TEXT);
        return false;
    }

}
