/*
 * Button click handler that ends the scan through CaptureActivity.cancelScan, which sends a
 * SCAN_CANCEL broadcast.
 */
package zenravex;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final CaptureActivity activity;

    CancelClickListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.cancelScan();
    }

}
