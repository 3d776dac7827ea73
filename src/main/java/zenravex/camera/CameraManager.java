/*
 * Owns the one Camera object: openDriver opens it and binds it to a surface, the capture handler
 * reads it through getCamera, and closeDriver releases it. The synchronized methods keep open,
 * read and release from interleaving across threads.
 */
package zenravex.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera with its preview on the scanner's surface. The decode handler starts and
 * stops the preview and asks for frames on getCamera().
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    private final Context context;
    private Camera camera;
    private Point cameraResolution;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // A camera that is already open is reused, so calling openDriver again only rebinds the
        // surface and orientation.
        if (camera == null) {
            try {
                // Camera.open() opens the first back-facing camera; it throws when the camera is
                // busy and gives null when there is none, and both become an IOException.
                camera = Camera.open();
            } catch (RuntimeException e) {
                throw new IOException("The camera could not be opened", e);
            }
            if (camera == null) {
                throw new IOException("No back camera");
            }
        }
        camera.setPreviewDisplay(holder);
        // In portrait the display is turned 90 degrees because the sensor delivers landscape
        // frames; the frame bytes themselves stay landscape.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.setDisplayOrientation(90);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The camera's current preview size in landscape order, e.g. 1280 × 720; CaptureHandler
        // uses it as the frame's width and height.
        cameraResolution = new Point(size.width, size.height);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Release frees the camera for other apps; after it, getCamera gives null until
            // openDriver runs again.
            camera.release();
            camera = null;
        }
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    /**
     * The preview frame's size, as the camera delivers it (landscape).
     */
    public Point getCameraResolution() {
        // Null until openDriver first succeeds.
        return cameraResolution;
    }
}
