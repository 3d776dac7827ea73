/*
 * Handles the camera error dialog's button by finishing the activity; no result broadcast is sent
 * on this path.
 */
package zenravex;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

    final CaptureActivity activity;

    FinishOnClickListener(CaptureActivity captureActivity) {
        this.activity = captureActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }

}
