package com.velralio.vc;

import android.view.TextureView;

import com.velralio.uvc.UvcCameraClient;
import com.mibevo.LmiDeviceManager.LmiVideoCapturerManager;

import java.io.IOException;
import java.util.Map;

/**
 * Provides operations of camera control.
 */
public class CameraController {

    /**
     * Conference Context.
     */
    private final ConferenceContext context;

    /**
     * Creates CameraController.
     */
    CameraController(ConferenceContext context) {
        // The constructor is package-private, so instances are only created inside com.velralio.vc.
        // Every operation except the UVC checks delegates to this shared context.
        this.context = context;
    }

    /**
     * Controls camera mute.
     * @param mute true to mute the camera, false to unmute it.
     * @throws IOException
     */
    public void setCameraMute(boolean mute) throws IOException {
        context.setCameraMute(mute);
    }

    /**
     * Checks the state of camera mute.
     * @return If camera mute is on, return true. otherwise return false.
     * @throws IOException
     */
    public boolean isCameraMute() throws IOException {
        return context.isCameraMute();
    }

    /**
     * Resumes frames of video mute state.
     * @throws IOException
     */
    public void resumeCameraDevice() throws IOException {
        context.resumeCameraDevice();
    }

    /**
     * Sets a camera device specified by the device ID.
     * @param deviceId ID of a camera device to set.
     * @throws IOException
     */
    public void setCameraDevice(int deviceId) throws IOException {
        context.setCameraDevice(deviceId);
    }

    /**
     * Gets an ID of the current camera device.
     * @return ID of the current camera device.
     * @throws IOException
     */
    public int getCurrentCameraDeviceId() throws IOException {
        return context.getCurrentCameraDeviceId();
    }

    /**
     * Gets the number of camera devices.
     * @return The number of camera devices.
     */
    public int getNumberOfCameras() {
        return context.getNumberOfCameras();
    }

    /**
     * Gets a type of a camera device specified by the device ID.
     * @param deviceId ID of a camera device to get the type from.
     * @return type of the camera device.
     */
    public CameraType getCameraType(int deviceId) {
        return context.getCameraType(deviceId);
    }

    /**
     * Set UVC Camera Enable.
     * @param enable UVC Camera Enable.
     * @throws IOException
     */
    public void setUVCCameraEnable(boolean enable) throws IOException {
        context.setUVCCameraEnable(enable);
    }

    /**
     * Acquire the state of UVC Camera.
     * @return UVC Camera State (true:enable / false:disable)
     */
    boolean isUVCCameraEnabled() {
        // Reads a static setting of LmiVideoCapturerManager rather than the context. The result is
        // therefore the same for every controller in the process.
        return LmiVideoCapturerManager.isUVCCameraEnabled();
    }

    /**
     * Gets the latest connected camera device information.
     * @return The lastest conncted camera device information.
     */
    @Deprecated
    public ConnectedCameraType getConnectedCameraType() {
        return context.getConnectedCameraType();
    }

    /**
     * Gets camera connection status.
     * @return true : camera device connected, false : camera device disconnected.
     */
    public boolean isCameraConnected() {
        return context.isCameraConnected();
    }

    /**
     * Gets Information of connected camera device.
     * @return Information of the connected camera device.
     */
    public Map<String, String> getConnectedCameraDisplayInfo() {
        return context.getConnectedCameraDisplayInfo();
    }

    /**
     * To start UVC camera control, allocate UVC camera instance.
     * @throws IllegalStateException if the UVC camera is not enabled.
     */
    public void startUVCDeviceControl() {
        // Throws an unchecked exception before the context is touched. Disabled UVC therefore
        // never reaches context.startUVCDeviceControl.
        if (!isUVCCameraEnabled()) {
            throw new IllegalStateException("Not Enabled the UVC camera.");
        }
        context.startUVCDeviceControl();
    }

    /**
     * Open a preview of UVC camera.
     * @throws IllegalStateException if the UVC camera is not enabled.
     */
    public void startUVCCameraPreview(TextureView textureView) throws IOException {
        // Same guard as startUVCDeviceControl. The context is only asked to open a preview while
        // UVC is enabled.
        if (!isUVCCameraEnabled()) {
            throw new IllegalStateException("Not Enabled the UVC camera.");
        }
        context.startUVCCameraPreview(textureView);
    }

    /**
     * Close the preview of UVC camera.
     * @throws IllegalStateException if the UVC camera is not enabled.
     */
    public void stopUVCCameraPreview() throws IOException {
        // Same guard as the start methods. Stopping also throws when UVC is disabled; it is not
        // silently ignored.
        if (!isUVCCameraEnabled()) {
            throw new IllegalStateException("Not Enabled the UVC camera.");
        }
        context.stopUVCCameraPreview();
    }

    /**
     * Gets connection status of RICOH's Dual lens camera.
     * @return true : RICOH R connected, false : RICOH R disconnected or UVC camera not enabled.
     */
    public boolean isRicohRConnected() {
        // Unlike the preview methods, this returns false instead of throwing. It can be polled
        // whatever the UVC setting is.
        if (!isUVCCameraEnabled()) {
            return false;
        }
        // Queried from the UvcCameraClient singleton directly, not through the context.
        UvcCameraClient uvcCameraClient = UvcCameraClient.getInstance();
        return uvcCameraClient.isRicohRConnected();
    }

    /**
     * Select camera capability.
     * @param deviceId UVC camera device ID.
     * @param width Frame width (pixel).
     * @param height Frame height (pixel).
     */
    public void selectCameraCapability(String deviceId, int width, int height) {
        // Width and height are passed on unchecked; any int value reaches the context.
        context.selectCameraCapability(deviceId, width, height);
    }

    /**
     * Switch from mute to another camera without sending video signal.
     * @param deviceId Camera ID to switch to
     * @throws IOException
     */
    public void switchFromMuteToAnotherCamera(int deviceId) throws IOException {
        context.switchFromMuteToAnotherCamera(deviceId);
    }

    /**
     * Presence of a Latest Connected camera device.
     */
    @Deprecated
    public enum ConnectedCameraType {
        /**
         * No device has been connected.
         */
        NOT_CONNECTED,
        /**
         * Normal camera device is connected.
         */
        NORMAL,
        /**
         * VR camera device is connected.
         */
        VR
    };

    /**
     * Type of a camera device.
     */
    public enum CameraType {
        /**
         * The front device related to the screen display.
         */
        FRONT,
        /**
         * The back device related to the screen display.
         */
        BACK,
        /**
         * UVC external camera.
         */
        UVC,
    };

}
