/*
 * Click handler for a second cancel button; like CancelClickListener, it ends the scan with
 * SCAN_CANCEL and empty text.
 */
package zenravex;

import android.view.View;

class CancelScanClickListener implements View.OnClickListener {

    final CaptureActivity activity;

    CancelScanClickListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.cancelScan();
    }

}
