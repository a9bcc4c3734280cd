package com.velralio.uvc;

import telvezo.usb.UvcFunc;

/**
 * One streaming mode a connected UVC camera offers. Immutable.
 */
public class UvcCameraCapability {
    private final UvcFunc.PayloadType payloadType;
    private final int width;
    private final int height;
    private final int frameRate;

    /**
     * @param payloadType stream payload, e.g. MJPEG or H264
     * @param width       frame width in pixels
     * @param height      frame height in pixels
     * @param frameRate   frames per second
     */
    public UvcCameraCapability(UvcFunc.PayloadType payloadType, int width, int height, int frameRate) {
        this.payloadType = payloadType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public UvcFunc.PayloadType getPayloadType() {
        return payloadType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public String toString() {
        return "UvcCameraCapability{"
                + "payloadType=" + payloadType
                + ", width=" + width
                + ", height=" + height
                + ", frameRate=" + frameRate
                + '}';
    }
}
