package com.velralio.uvc;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.concurrent.CountDownLatch;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import telvezo.usb.ShadowUsbJNI;
import telvezo.usb.UvcFunc;

/**
 * One USB camera: attached through Robolectric's UsbManager with its permission granted, its
 * driver played by ShadowUsbJNI, and opened by UvcCameraClient the way Conference and
 * ConferenceContext.startUVCDeviceControl do.
 */
public final class UsbCameraFixture {
    public final Application app = RuntimeEnvironment.getApplication();
    public final UvcCameraClient client = UvcCameraClient.getInstance();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private UsbDevice device;

    /**
     * Attaches a composite device (class 239/2) with a video control and a video streaming
     * interface, whose driver reports this UVC version and these formats, and waits until the
     * client has opened it.
     */
    public UvcCameraClient open(int vendorId, int productId, int uvcVersion, UvcFunc.Format... formats)
            throws Exception {
        ShadowUsbJNI.playCamera(uvcVersion, formats);
        device = attach(vendorId, productId);

        CountDownLatch connected = new CountDownLatch(1);
        client.onCreate(app);
        client.addDeviceConnectListener(new UvcCameraClient.OnDeviceConnectListener() {
            @Override
            public void onConnect() {
                connected.countDown();
            }

            @Override
            public void onDisconnect() {
            }
        });
        client.start();
        client.open();
        assertTrue("camera opened", connected.await(5, SECONDS));
        return client;
    }

    /**
     * Plugs in the camera ShadowUsbJNI plays as Android does: the device listed with its
     * permission granted, then the ATTACHED broadcast, whose intent is returned. The app's own
     * client opens it, so close() is not for this camera.
     */
    public Intent plugIn(int vendorId, int productId) {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, attach(vendorId, productId));
        app.sendBroadcast(attached);
        return attached;
    }

    /** The last frame the UVC preview handed to its renderer, or null. */
    public static byte[] previewFrame() {
        PreviewRenderer renderer = ReflectionHelpers.getField(UvcCameraClient.getInstance(), "previewRenderer");
        return renderer == null ? null : renderer.getFrame();
    }

    private UsbDevice attach(int vendorId, int productId) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {
                new UsbInterface(0, 0, "Video Control", 14, 1, 0),
                new UsbInterface(1, 0, "Video Streaming", 14, 2, 0)});
        UsbDevice attached = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 239, 2, 1, "maker", "camera",
                "1.00", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, true).build(new IUsbSerialReader.Default());
        shadowOf(usbManager).addOrUpdateUsbDevice(attached, true);
        return attached;
    }

    /** Destroys the client (a fresh one comes from getInstance) and detaches the camera. */
    public void close() {
        if (device != null) {
            client.onDestroy();
            shadowOf(usbManager).removeUsbDevice(device);
            ShadowUsbJNI.playDefaultCamera();
        }
    }
}
