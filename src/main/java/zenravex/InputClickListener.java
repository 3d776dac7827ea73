/*
 * Click handler that opens the manual text input dialog; the text entered there becomes a
 * successful scan result.
 */
package zenravex;

import android.view.View;

class InputClickListener implements View.OnClickListener
{
    final CaptureActivity activity;

    InputClickListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showInputDialog();
    }

}
