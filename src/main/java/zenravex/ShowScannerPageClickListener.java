/*
 * Click handler that shows the scanner page for hardware scanner input and stores that it is
 * shown.
 */
package zenravex;

import android.view.View;

class ShowScannerPageClickListener implements View.OnClickListener
{

    private final CaptureActivity activity;

    ShowScannerPageClickListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.setScannerPageVisible(true);
    }

}
