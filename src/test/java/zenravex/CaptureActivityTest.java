/*
 * Exercises the ways CaptureActivity reads a code: a synthetic camera preview frame decoded with
 * ZXing, the external-scanner text page, the manual input dialog, Back, and an inactivity timeout.
 * Each path ends in a broadcast with action ARG_SCAN_FILTER that carries the text and a result
 * code. The tests read these from Robolectric's record of sent broadcasts. frameWithCode and
 * showFrame are public so PayActivityTest can drive the scanner that a pay screen starts.
 */
package zenravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import cn.brisatix.upay.R;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * A preview frame (luminance, as the camera delivers it) that shows the code upright in the
     * middle of the frame turned a quarter, as the scanner decodes it.
     */
    public static byte[] frameWithCode(Point resolution, String text, BarcodeFormat format) throws Exception {
        int w = resolution.x, h = resolution.y;
        // A null format gives a blank white frame. QR codes are drawn 200×200 and CODE_128
        // 400×100, so the code's width must fit in the frame's height.
        BitMatrix code = format == null ? null
                : new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 200 : 400, format == BarcodeFormat.QR_CODE ? 200 : 100);
        // w*h*3/2 is the size of a YUV 4:2:0 frame. Only the first w*h bytes, the luminance plane,
        // are written, and the chroma stays 0.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean black = false;
                if (code != null) {
                    // The code's columns run up the frame's rows and its rows across the frame's
                    // columns, both centred. With h = 480 and width 400, the offset is 40, so
                    // frame row 439 is code column 0 and row 40 is column 399.
                    int cx = h - 1 - y - (h - code.getWidth()) / 2, cy = x - (w - code.getHeight()) / 2;
                    black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                }
                // Luminance 0 is black and 255 is white.
                frame[x + y * w] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }

    /** Gives the scanner its surface and one preview frame, and runs until the decode is done. */
    public static void showFrame(CaptureActivity activity, String text, BarcodeFormat format) throws Exception {
        SurfaceView surface = activity.findViewById(R.id.capture_preview);
        activity.surfaceCreated(surface.getHolder());
        deliverFrame(activity, text, format);
    }

    private static void deliverFrame(CaptureActivity activity, String text, BarcodeFormat format) throws Exception {
        // The frame is sized to the resolution the camera manager reports, then handed to the
        // camera's preview callback.
        byte[] frame = frameWithCode(activity.getCameraManager().getCameraResolution(), text, format);
        shadowOf(activity.getCameraManager().getCamera()).invokePreviewCallback(frame);
        // Decoding does not finish within the callback, so this waits up to 100 × 20 ms for the
        // activity to finish. A frame with no code uses the full 2 s.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<Intent> scans() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /**
     * Checks only the most recent broadcast.
     */
    private static void assertLastScan(String text, int code) {
        List<Intent> scans = scans();
        Intent last = scans.get(scans.size() - 1);
        assertEquals(CaptureActivity.ARG_SCAN_FILTER, last.getAction());
        assertEquals(text, last.getStringExtra(CaptureActivity.ARG_SCAN_RESULT));
        assertEquals(code, last.getIntExtra(CaptureActivity.ARG_RESULT_CODE, -1));
    }

    @Test
    public void decodesCode128AndQrInTheScanArea() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        showFrame(activity, "134567890123456789", BarcodeFormat.CODE_128);
        // A successful scan closes the scanner.
        assertTrue(activity.isFinishing());
        assertLastScan("134567890123456789", CaptureActivity.SCAN_SUCCESS);

        activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        showFrame(activity, "284567890123456789", BarcodeFormat.QR_CODE);
        assertLastScan("284567890123456789", CaptureActivity.SCAN_SUCCESS);
    }

    @Test
    public void frameWithoutCodeBroadcastsNothingAndAsksForTheNext() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        showFrame(activity, null, null);
        assertEquals(0, scans().size());
        // After a blank frame the scanner stays open.
        assertTrue(!activity.isFinishing());
        // the next frame is asked for and decoded
        deliverFrame(activity, "134567890123456789", BarcodeFormat.CODE_128);
        assertLastScan("134567890123456789", CaptureActivity.SCAN_SUCCESS);
    }

    @Test
    public void externalScannerPageEndsOnEighteenCharactersOrATerminatorAndIsRemembered() {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity activity = controller.get();
        View page = activity.findViewById(R.id.scannerPage);
        assertEquals(View.GONE, page.getVisibility());
        activity.findViewById(R.id.btnToScanPage).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        EditText input = activity.findViewById(R.id.etInput);
        input.setText("12345678901234567");
        // 17 characters send nothing.
        assertEquals(0, scans().size());
        input.append("8");
        assertLastScan("123456789012345678", CaptureActivity.SCAN_SUCCESS);
        // Destroying the first activity before building the next lets the choice of page carry
        // over.
        controller.pause().stop().destroy();

        // the page chosen opens next time; digits then a terminator end the scan
        activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scannerPage).getVisibility());
        input = activity.findViewById(R.id.etInput);
        // The non-digit ends the scan with the digits before it, "6200012".
        input.setText("6200012X");
        assertLastScan("6200012", CaptureActivity.SCAN_SUCCESS);

        // Enter, pressed once, ends the scan once
        activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        input = activity.findViewById(R.id.etInput);
        input.setText("6200012345");
        int sent = scans().size();
        // Down and up are both sent, and exactly one broadcast must result.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(sent + 1, scans().size());
        assertLastScan("6200012345", CaptureActivity.SCAN_SUCCESS);

        // Switching back to the camera is remembered as well, so the next scanner hides the page.
        activity.findViewById(R.id.btnToZxing).performClick();
        activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.scannerPage).getVisibility());
    }

    @Test
    public void inputDialogBroadcastsTheTextAndBackCancels() {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        activity.findViewById(R.id.btnInput).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.et_text)).setText("6200012345");
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        assertTrue(!dialog.isShowing());
        assertLastScan("6200012345", CaptureActivity.SCAN_SUCCESS);

        activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back sends an empty text with SCAN_CANCEL.
        assertLastScan("", CaptureActivity.SCAN_CANCEL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inactivityClosesTheScanner() {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // Still open after 4 minutes and closed by 5, with no broadcast on timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(!activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
        assertEquals(0, scans().size());
    }
}
