package jp.co.velralio.ucs.UcsClient;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the preview of the front, back or UVC camera on a TextureView and switches between them.
 * <p>
 * The preview runs only between {@link #onResume()} and {@link #onPause()} and only while the
 * TextureView's surface is available: this class installs its own SurfaceTextureListener and
 * starts the preview from onSurfaceTextureAvailable when the surface comes later than onResume.
 * The built-in cameras use android.hardware.Camera and are released on pause. The UVC camera is
 * drawn by the service ({@link VCService#startUVCCameraPreview(TextureView)}); its failures are
 * logged and leave the view without a preview.
 * <p>
 * changeCamera may be called from any thread (the UVC disconnect callback does): the new type is
 * visible at once through {@link #getCurrentCameraType()}, the camera work runs on the UI thread.
 */
public class CameraHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(CameraHolder.class);

    /**
     * Kind of camera. The ordinal is saved by PreferenceManager, so the order must not change.
     */
    public enum CameraType {
        FRONT,
        BACK,
        UVC
    }

    /**
     * The camera used when none has been chosen yet.
     */
    public static final CameraType USE_DEFAULT_FACING = CameraType.FRONT;

    /** hasCamera kind of the front camera. */
    private static final int KIND_FRONT = 0;

    /** hasCamera kind of the back camera. */
    private static final int KIND_BACK = 1;

    private final Activity activity;
    private final TextureView textureView;

    /** Written by changeCamera on any thread, read on the UI thread. */
    private volatile CameraType currentCameraType;

    /** The following fields are only touched on the UI thread. */
    private boolean isResumed = false;
    private Camera camera;
    private boolean isUvcPreviewStarted = false;

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            LOGGER.debug("onSurfaceTextureAvailable");
            if (isResumed) {
                startPreview();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            LOGGER.debug("onSurfaceTextureDestroyed");
            // The camera must stop drawing before the surface goes away.
            stopPreview();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * @param activity    activity that owns the view, used for the display rotation and UI thread
     * @param textureView view to draw the preview on
     * @param cameraType  camera to show first
     */
    public CameraHolder(Activity activity, TextureView textureView, CameraType cameraType) {
        this.activity = activity;
        this.textureView = textureView;
        this.currentCameraType = cameraType;
        textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Tells whether the device has a built-in camera of this kind.
     *
     * @param context context
     * @param kind    0 = front camera, 1 = back camera
     * @return true if such a camera exists
     * @throws IllegalArgumentException if kind is neither 0 nor 1
     */
    public static boolean hasCamera(Context context, int kind) {
        return findCameraId(toFacing(kind)) >= 0;
    }

    public CameraType getCurrentCameraType() {
        return currentCameraType;
    }

    /**
     * Stops the preview running now and, while resumed, starts the one of the new type.
     */
    public void changeCamera(CameraType cameraType) {
        LOGGER.info(String.format("changeCamera(%s -> %s)", currentCameraType, cameraType));
        currentCameraType = cameraType;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopPreview();
                if (isResumed) {
                    startPreview();
                }
            }
        });
    }

    public void onResume() {
        isResumed = true;
        startPreview();
    }

    public void onPause() {
        isResumed = false;
        stopPreview();
    }

    /**
     * Starts the preview of the current type, unless one is running. Without an available surface
     * it does nothing; onSurfaceTextureAvailable calls it again.
     */
    private void startPreview() {
        if (camera != null || isUvcPreviewStarted) {
            return;
        }
        if (!textureView.isAvailable()) {
            LOGGER.debug("surface texture is not available yet.");
            return;
        }

        if (currentCameraType == CameraType.UVC) {
            startUvcPreview();
        } else {
            startBuiltInPreview(currentCameraType == CameraType.FRONT ? KIND_FRONT : KIND_BACK);
        }
    }

    /**
     * Stops whatever preview is running, whatever the current type is.
     */
    private void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (isUvcPreviewStarted) {
            stopUvcPreview();
        }
    }

    private void startBuiltInPreview(int kind) {
        int facing = toFacing(kind);
        int cameraId = findCameraId(facing);
        if (cameraId < 0) {
            LOGGER.warn(String.format("no camera of kind %d", kind));
            return;
        }

        try {
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(getDisplayOrientation(cameraId));
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Camera.open throws RuntimeException when the camera is in use or cannot be reached.
            LOGGER.error(String.format("Failed to start camera %d preview.", cameraId), e);
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    private void startUvcPreview() {
        VCService service = ServiceBinder.getService();
        if (service == null) {
            LOGGER.warn("Service is not bound. UVC preview is not started.");
            return;
        }

        try {
            service.startUVCCameraPreview(textureView);
            isUvcPreviewStarted = true;
        } catch (IOException | IllegalStateException | UnsupportedOperationException e) {
            LOGGER.warn("Failed to start UVC camera preview. " + e.toString());
        } catch (RuntimeException e) {
            // UvcCameraClient wraps a failure to start the USB stream in a plain RuntimeException.
            LOGGER.error("Failed to start UVC camera stream.", e);
        }
    }

    private void stopUvcPreview() {
        isUvcPreviewStarted = false;
        VCService service = ServiceBinder.getService();
        if (service != null) {
            try {
                service.stopUVCCameraPreview();
            } catch (IOException | IllegalStateException | UnsupportedOperationException e) {
                LOGGER.warn("Failed to stop UVC camera preview. " + e.toString());
            }
        }
        // The UVC renderer may have taken over the view's listener; take it back so the built-in
        // cameras still learn when the surface becomes available.
        textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Maps a hasCamera kind to Camera.CameraInfo facing (which numbers them the other way round).
     */
    private static int toFacing(int kind) {
        switch (kind) {
            case KIND_FRONT:
                return Camera.CameraInfo.CAMERA_FACING_FRONT;
            case KIND_BACK:
                return Camera.CameraInfo.CAMERA_FACING_BACK;
            default:
                throw new IllegalArgumentException("kind must be 0 (front) or 1 (back): " + kind);
        }
    }

    /**
     * @return id of the first camera with this facing, or -1
     */
    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rotation that makes the preview upright for the current display rotation. The front camera
     * is mirrored, so its angle is counted the other way.
     */
    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
