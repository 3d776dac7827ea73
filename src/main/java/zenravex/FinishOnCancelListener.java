/*
 * Finishes the activity when the camera error dialog is cancelled, for example with back, without
 * sending any result broadcast.
 */
package zenravex;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {

    final CaptureActivity activity;

    FinishOnCancelListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.finish();
    }

}
