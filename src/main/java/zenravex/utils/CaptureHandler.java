/*
 * Drives a loop between the main thread and a decode thread: the camera hands one preview frame to
 * FrameCallback, which posts it to DecodeHandler, and the decode thread answers with success or
 * failure to this main-looper handler. A failure asks for the next frame at once; a success goes
 * to the activity, and the loop resumes only when a message with the restart_preview id arrives.
 * Only one frame is in flight at a time, so frames never queue up behind a slow decode.
 * quitSynchronously ends the loop on both threads.
 */
package zenravex.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import cn.brisatix.upay.util.ResourceHelper;
import zenravex.CaptureActivity;
import zenravex.camera.CameraManager;

/**
 * Runs the scan: starts the preview and a decode thread, asks the camera for one frame at a time
 * and hands a decoded code to the activity. The decode mode's bits select the formats: BARCODE_MODE
 * the one-dimensional codes, QRCODE_MODE the QR code.
 */
@SuppressWarnings("deprecation")
public final class CaptureHandler extends Handler {

    /**
     * Separate bits, so they combine: BARCODE_MODE | QRCODE_MODE is 0x300 and selects all twelve
     * formats.
     */
    public static final int BARCODE_MODE = 0x100;
    public static final int QRCODE_MODE = 0x200;

    /**
     * what codes: DECODE goes to the decode thread, and the other two come back to this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final DecodeHandler decodeHandler;
    /**
     * A resource id of the host app used as a what code; a message with this id restarts the frame
     * loop.
     */
    private final int restartPreviewId;

    public CaptureHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
        // Bound to the main looper, so handleMessage and handleDecode run on the main thread
        // whatever thread builds the handler.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        restartPreviewId = new ResourceHelper(activity.getPackageName()).getId("restart_preview");
        decodeThread = new HandlerThread("decode");
        // The thread must be started before getLooper, which waits until the looper is ready.
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), this, activity, decodeMode);
        // The camera must already be open, as getCamera() is used without a check; the preview
        // must run before a one-shot callback can fire.
        cameraManager.getCamera().startPreview();
        requestFrame();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODE_SUCCEEDED) {
            // getData() gives an empty Bundle here, since the decode side attaches none.
            activity.handleDecode((Result) message.obj, message.getData());
        } else if (message.what == DECODE_FAILED || message.what == restartPreviewId) {
            requestFrame();
        }
    }

    private void requestFrame() {
        // A one-shot callback is removed after one frame, so the next frame is asked for only
        // after the decoder has answered.
        cameraManager.getCamera().setOneShotPreviewCallback(new FrameCallback(decodeHandler, cameraManager.getCameraResolution()));
    }

    public void quitSynchronously() {
        Camera camera = cameraManager.getCamera();
        if (camera != null) {
            // The callback is cleared first, so no frame is posted to the decode thread while it
            // quits.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
        }
        // quit drops messages still queued on the decode looper; join waits up to half a second
        // for a decode in progress to end.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Results already posted to the main looper are removed, so the activity gets no
        // handleDecode after quitting.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        removeMessages(restartPreviewId);
    }

    private static final class FrameCallback implements Camera.PreviewCallback {
        private final Handler decodeHandler;
        private final Point resolution;

        FrameCallback(Handler decodeHandler, Point resolution) {
            this.decodeHandler = decodeHandler;
            this.resolution = resolution;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // arg1 and arg2 carry the preview width and height taken when the frame was asked for;
            // the frame bytes go as obj unchanged.
            decodeHandler.obtainMessage(DECODE, resolution.x, resolution.y, data).sendToTarget();
        }
    }

    private static final class DecodeHandler extends Handler {
        private final Handler captureHandler;
        private final CaptureActivity activity;
        private final MultiFormatReader reader = new MultiFormatReader();

        DecodeHandler(Looper looper, Handler captureHandler, CaptureActivity activity, int decodeMode) {
            super(looper);
            this.captureHandler = captureHandler;
            this.activity = activity;
            // Only the chosen formats are hinted, so the reader tries fewer decoders per frame.
            EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
            if ((decodeMode & BARCODE_MODE) != 0) {
                formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODABAR,
                        BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.RSS_14,
                        BarcodeFormat.RSS_EXPANDED));
            }
            if ((decodeMode & QRCODE_MODE) != 0) {
                formats.add(BarcodeFormat.QR_CODE);
            }
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            reader.setHints(hints);
        }

        /**
         * The frame's luminance is turned a quarter clockwise, as calculateCropRect expects, and
         * only the crop rect is decoded.
         */
        @Override
        public void handleMessage(Message message) {
            if (message.what != DECODE) {
                return;
            }
            byte[] data = (byte[]) message.obj;
            int width = message.arg1;
            int height = message.arg2;
            // Pixel (x, y) lands at row x, column height - 1 - y of an image height wide and width
            // tall; e.g. in a 4 × 3 frame, (1, 0) goes to index 1 × 3 + 2 = 5, row 1, column 2.
            // Only the first width × height bytes, the luminance plane, are read.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            // The crop rect is in the rotated frame's coordinates; a null rect skips decoding and
            // counts as a failed frame.
            Rect rect = activity.getCropRect();
            Result result = null;
            if (rect != null) {
                // Width and height swap here because the buffer was rotated; e.g. a 1280 × 720
                // preview gives an image 720 wide and 1280 tall, of 921,600 bytes.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width, rect.left, rect.top, rect.width(),
                        rect.height(), false);
                try {
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException e) {
                    // no code in this frame
                } finally {
                    // reset clears the reader's state after each try, whether a code was found or
                    // not, before the next frame.
                    reader.reset();
                }
            }
            // Every DECODE gets exactly one answer, which keeps the one-frame-at-a-time loop
            // going.
            if (result != null) {
                captureHandler.obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
            } else {
                captureHandler.sendEmptyMessage(DECODE_FAILED);
            }
        }
    }
}
