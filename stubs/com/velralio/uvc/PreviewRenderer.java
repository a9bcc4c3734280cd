/*
 * Stand-in for the project's PreviewRenderer, the renderer that draws UVC camera frames (plane,
 * dual fisheye or equirectangular) on a TextureView; its GL drawing cannot be had here. This is a
 * plain stand-in: it draws nothing, keeps a copy of the last frame and keeps the started state.
 */
package com.velralio.uvc;

import android.view.TextureView;

public class PreviewRenderer {
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private int frameSliceHeight;
    private boolean frameYUY2;
    private boolean started = false;
    private TextureView textureView;
    private VideoType videoType;

    public enum VideoType {
        PLANE,
        DUAL_FISHEYE,
        EQUI
    }

    public PreviewRenderer() {
    }

    /**
     * Can come before start(). The data array is reused by the caller after return, so it is
     * copied.
     */
    public synchronized void setFrame(byte[] data, int width, int height, int sliceHeight, boolean isYUY2) {
        if (data == null) {
            return;
        }
        if (frame == null || frame.length != data.length) {
            frame = new byte[data.length];
        }
        System.arraycopy(data, 0, frame, 0, data.length);
        frameWidth = width;
        frameHeight = height;
        frameSliceHeight = sliceHeight;
        frameYUY2 = isYUY2;
    }

    /**
     * The last frame given, or null before the first.
     */
    synchronized byte[] getFrame() {
        return frame;
    }

    public synchronized void start(TextureView textureView, VideoType videoType) {
        this.textureView = textureView;
        this.videoType = videoType;
        started = true;
    }

    public synchronized void stop() {
        started = false;
        textureView = null;
    }
}
