/*
 * Click handler that hides the scanner page, returning to the camera view and storing the hidden
 * state.
 */
package zenravex;

import android.view.View;

class HideScannerPageClickListener implements View.OnClickListener
{
    private final CaptureActivity activity;

    HideScannerPageClickListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.setScannerPageVisible(false);
    }

}
