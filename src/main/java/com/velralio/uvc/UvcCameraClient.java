/*
 * Manages one USB video-class camera on Android. A process-wide singleton keeps a table of camera
 * profiles, listens for USB attach and detach broadcasts, opens the device on a background task
 * and streams frames into a preview renderer. The expected order is getInstance, then onCreate
 * (builds the table and creates the USB host), then start (registers the receiver), then open or
 * an attach broadcast to launch StreamStarter, which opens the device and notifies listeners.
 * startStream and startUVCCameraPreview need an open function, and stop, close and onDestroy undo
 * these steps. The host, device, function, started flag and pending task are shared under the
 * static LOCK, while listener callbacks run outside it.
 */
package com.velralio.uvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.AsyncTask;
import android.os.Build;
import android.view.TextureView;

import com.velralio.vc.CameraController;

import telvezo.usb.UsbClass;
import telvezo.usb.UsbDev;
import telvezo.usb.UsbException;
import telvezo.usb.UsbFunc;
import telvezo.usb.UsbHost;
import telvezo.usb.UsbMediaDecoder;
import telvezo.usb.UvcFunc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UvcCameraClient {
    /**
     * With CAMERA_4K_HEIGHT, this is the size of the last built-in profile and the threshold
     * getSelectCameraInfo uses to drop large entries when full images are not sent.
     */
    public static final int CAMERA_4K_WIDTH = 3840;
    public static final int CAMERA_4K_HEIGHT = 1920;
    /**
     * Passed to uvcFunc.setFifoSize before every stream start.
     */
    public static final int FIFO_SIZE = 5;
    /**
     * getCapability(Context) drops capabilities below this rate, unless that would leave none.
     */
    private static final int MIN_FRAME_RATE = 15;
    private static final Logger LOGGER = LoggerFactory.getLogger(UvcCameraClient.class);
    /**
     * Static monitor that guards usbHost, uvcDev, uvcFunc, isStarted and streamStarter across the
     * caller thread, the broadcast receiver and StreamStarter's background thread.
     */
    private static final Object LOCK = new Object();
    /**
     * getConnectedUsbDevice and the broadcast receiver use this class and subclass pair to
     * recognise a video-class device.
     */
    private static final int UVC_DEVICE_CLASS = 239; // 0xEF
    private static final int UVC_DEVICE_SUB_CLASS = 2;
    /**
     * Marks the catch-all entry that initialize and setSupportCameraInfo always put at index 0;
     * isDefaultCamera compares against it.
     */
    private static final String DEFAULT_CAMERA_DEVICE_ID = "DEFAULT_CAM";

    /**
     * These fixed vendor and product pairs are compared, using equals, by the three is...Connected
     * methods, and a match makes getConnectedCameraType report VR.
     */
    private static final UsbDeviceInfo THETA_S_DEVICE_INFO = new UsbDeviceInfo(1482, 10001);
    private static final UsbDeviceInfo THETA_V_DEVICE_INFO = new UsbDeviceInfo(1482, 10002);
    private static final UsbDeviceInfo RICOH_R_DEVICE_INFO = new UsbDeviceInfo(1482, 10003);

    private static UvcCameraClient instance = null;

    /**
     * Non-null from onCreate until onDestroy; most public entry points throw
     * UnsupportedOperationException while it is null.
     */
    private UsbHost usbHost;
    private UsbDev uvcDev;
    /**
     * Set by openUvcDevice and cleared by closeDevice; a non-null value means a device is open and
     * streaming calls may proceed.
     */
    private UvcFunc uvcFunc;
    /**
     * Assigned in onCreate only after the host's own onCreate returns.
     */
    private Context context;
    /**
     * Non-null while a preview runs; the frame callback reads it on every buffer.
     */
    private PreviewRenderer previewRenderer;
    private BroadcastReceiver usbReceiver = new UsbAttachedBroadcastReceiver();
    private boolean isStarted = false;
    /**
     * The pending or running open task; it is replaced on attach and cancelled by stop and close.
     */
    private AsyncTask<Integer, Exception, Integer> streamStarter;
    /**
     * Toggled per H.264 frame by the preview callback so that alternate frames are dropped.
     */
    private boolean isPreviewSkip = false;
    /**
     * One-shot flag set by setSupportCameraInfo and cleared by isChangeSupportCamera.
     */
    private boolean isChangeSupportCamera = false;

    /**
     * Copy-on-write, so listeners can be added or removed while closeDevice or StreamStarter
     * iterate over the set outside the lock; adding the same listener twice has no effect.
     */
    private final Set<OnDeviceConnectListener> listenerSet = new CopyOnWriteArraySet<>();
    /**
     * Entry 0 is the default entry once initialize or setSupportCameraInfo has run; the get(0)
     * fallbacks in the selection methods rely on this.
     */
    private List<CameraDeviceMetaData> cameraDeviceMetaDataList = new ArrayList<CameraDeviceMetaData>();

    /**
     * Pairs a chosen profile with its matching capabilities. The constructor copies the caller's
     * list element by element, so later changes to that list don't show here, and the getter hands
     * out a read-only view.
     */
    public class SelectCameraInfo{
        private final List<UvcCameraCapability> capabilities = new ArrayList<>();
        private final CameraDeviceMetaData metaData;

        public SelectCameraInfo(List<UvcCameraCapability> capabilities, CameraDeviceMetaData metaData){
            for(UvcCameraCapability capability: capabilities){
                this.capabilities.add(capability);
            }
            this.metaData = metaData;
        }

        public List<UvcCameraCapability> getCameraCapability(){
            return Collections.unmodifiableList(this.capabilities);
        }

        public CameraDeviceMetaData getMetaData(){
            return metaData;
        }
    }

    /**
     * onConnect fires after StreamStarter has opened the device; onDisconnect fires after
     * closeDevice has closed the host.
     */
    public interface OnDeviceConnectListener {
        void onConnect();
        void onDisconnect();
    }

    /**
     * Package-private; callers normally go through getInstance.
     */
    UvcCameraClient() {
    }

    /**
     * Creates the client lazily. onDestroy sets instance back to null, so the next call builds a
     * fresh client that needs onCreate again.
     */
    public static synchronized UvcCameraClient getInstance() {
        if (instance == null) {
            instance = new UvcCameraClient();
        }

        return instance;
    }

    /**
     * Rebuilds the table from scratch as the default entry plus four built-in profiles. onCreate
     * runs this, and setSupportCameraInfo later replaces these entries with ones read from JSON.
     */
    void initialize() {
        cameraDeviceMetaDataList.clear();
        // UVC entries are numbered after the built-in cameras. The default entry gets startIndex
        // and the four entries below get startIndex+1 to +4, so each mibevoDeviceId is unique in
        // the list.
        int startIndex = Camera.getNumberOfCameras();

        // This check only logs; the table is built either way.
        if(startIndex <= 1) {
            LOGGER.error("Video streaming will not start. Expect more than 2 cameras.");
        }

        // Added first so that it sits at index 0 and takes startIndex.
        addDefaultCamera();

        {
            CameraDeviceMetaData data = new CameraDeviceMetaData.Builder()
                    .deviceId("VID_05CA&PID_2711&")
                    .perspectiveType(CameraDeviceMetaData.PerspectiveType.DUAL_FISHEYE.getString())
                    .width(1280)
                    .height(720)
                    .bitRate(3)
                    .uvcVersion(CameraDeviceMetaData.UVCVersion.VERSION_1_1.getString())
                    .imageFormat(CameraDeviceMetaData.ImageFormat.MJPEG.getString())
                    .isSendFullImage(true)
                    .mibevoDeviceId(startIndex + 1)
                    .build();

            cameraDeviceMetaDataList.add(data);

        }
        {
            CameraDeviceMetaData data = new CameraDeviceMetaData.Builder()
                    .deviceId("VID_05CA&PID_2713&")
                    .perspectiveType(CameraDeviceMetaData.PerspectiveType.EQUI.getString())
                    .width(1920)
                    .height(1080)
                    .bitRate(5)
                    .uvcVersion(CameraDeviceMetaData.UVCVersion.VERSION_1_5.getString())
                    .imageFormat(CameraDeviceMetaData.ImageFormat.H264_STREAM.getString())
                    .isSendFullImage(true)
                    .mibevoDeviceId(startIndex + 2)
                    .build();

            cameraDeviceMetaDataList.add(data);
        }

        {
            // This entry and the next share a deviceId and differ only in size and bit rate, so
            // equalsMetaData needs width and height to tell them apart.
            CameraDeviceMetaData data = new CameraDeviceMetaData.Builder()
                    .deviceId("VID_05CA&PID_2712&")
                    .perspectiveType(CameraDeviceMetaData.PerspectiveType.EQUI.getString())
                    .width(1920)
                    .height(960)
                    .bitRate(5)
                    .uvcVersion(CameraDeviceMetaData.UVCVersion.VERSION_1_5.getString())
                    .imageFormat(CameraDeviceMetaData.ImageFormat.H264_STREAM.getString())
                    .isSendFullImage(true)
                    .mibevoDeviceId(startIndex + 3)
                    .build();

            cameraDeviceMetaDataList.add(data);
        }

        {
            // With isSendFullImage false, getSelectCameraInfo skips this entry, because 3840 >=
            // 3840 and 1920 >= 1920.
            CameraDeviceMetaData data = new CameraDeviceMetaData.Builder()
                    .deviceId("VID_05CA&PID_2712&")
                    .perspectiveType(CameraDeviceMetaData.PerspectiveType.EQUI.getString())
                    .width(CAMERA_4K_WIDTH)
                    .height(CAMERA_4K_HEIGHT)
                    .bitRate(20)
                    .uvcVersion(CameraDeviceMetaData.UVCVersion.VERSION_1_5.getString())
                    .imageFormat(CameraDeviceMetaData.ImageFormat.H264_STREAM.getString())
                    .isSendFullImage(true)
                    .mibevoDeviceId(startIndex + 4)
                    .build();

            cameraDeviceMetaDataList.add(data);
        }
    }

    /**
     * Width and height of 0 act as wildcards in both matching loops, and the MJPEG format makes
     * this entry collect MJPEG capabilities. Its mibevoDeviceId equals the built-in camera count.
     */
    private void addDefaultCamera() {
        int startIndex = Camera.getNumberOfCameras();

        CameraDeviceMetaData data = new CameraDeviceMetaData.Builder()
                .deviceId(DEFAULT_CAMERA_DEVICE_ID)
                .perspectiveType(CameraDeviceMetaData.PerspectiveType.NORMAL.getString())
                .width(0)
                .height(0)
                .bitRate(0)
                .uvcVersion(CameraDeviceMetaData.UVCVersion.VERSION_1_1.getString())
                .imageFormat(CameraDeviceMetaData.ImageFormat.MJPEG.getString())
                .isSendFullImage(false)
                .mibevoDeviceId(startIndex)
                .build();
        cameraDeviceMetaDataList.add(data);
    }

    /**
     * The constant is the receiver of equals, so a null device ID gives false; a null metaData
     * throws NullPointerException.
     */
    public boolean isDefaultCamera(CameraDeviceMetaData metaData) {
        return DEFAULT_CAMERA_DEVICE_ID.equals(metaData.getDeviceId());
    }

    /**
     * Keeps the table entries whose vendor and product IDs equal those of the attached video-class
     * device, in table order. getVendorId and getProductId throw IllegalStateException out of this
     * method when no such device is attached. Any entry whose own ID getters throw is silently
     * left out, and the loop carries on.
     */
    private List<CameraDeviceMetaData> getCurrentDeviceMetaDataList() {
        List<CameraDeviceMetaData> itemList = new ArrayList<>();
        int vendorId = getVendorId(context);
        int productId = getProductId(context);

        for(CameraDeviceMetaData data: cameraDeviceMetaDataList) {
            try{
                if(vendorId == data.getDeviceVendorId() && productId == data.getDeviceProductId()){
                    itemList.add(data);
                }
            } catch(Exception e) {
            }
        }

        return Collections.unmodifiableList(itemList);
    }

    /**
     * Returns the first entry in table order that matches the attached device, has a matching
     * capability and passes the size filter, unless a later entry equals deviceId, width and
     * height exactly, in which case that entry wins. Example: two matching entries at 1920x960 and
     * 3840x1920 are both usable, deviceId is the second entry's ID, and the size is 3840,1920.
     * With isSendFullImage true, the first becomes the fallback and the second replaces it. With
     * false, the second is skipped and the first is returned. If nothing qualifies, the result is
     * entry 0 with an empty list.
     */
    public SelectCameraInfo getSelectCameraInfo(boolean isSendFullImage, String deviceId, int width, int height) {
        CameraDeviceMetaData selectMetaData = cameraDeviceMetaDataList.get(0);
        UvcCameraCapability selectCapability = null;
        List<UvcCameraCapability> supportFormatList = null;
        List<UvcCameraCapability> items = new ArrayList<>();
        boolean bFindFirstCandidate = false;

        try {
            // With no device attached or no open function, this throws; the catch below then
            // leaves the entry-0 fallback in place.
            supportFormatList = this.getCapability(context);
            List<CameraDeviceMetaData> currentDeviceMetaDataList = getCurrentDeviceMetaDataList();
            for(CameraDeviceMetaData metaData: currentDeviceMetaDataList) {
                UvcCameraCapability capability = null;
                for(UvcCameraCapability candidate: supportFormatList) {
                    // A width or height of zero in the entry accepts any capability size. Per
                    // entry, only the first acceptable capability in device order is kept, because
                    // of the break.
                    if(metaData.getWidth() != 0 && metaData.getWidth() != candidate.getWidth()) {continue;}
                    if(metaData.getHeight() != 0 && metaData.getHeight() != candidate.getHeight()) {continue;}

                    // MJPEG and OTHER entries take MJPEG capabilities, and every other image
                    // format takes H.264 ones.
                    if(metaData.getImageFormat() == CameraDeviceMetaData.ImageFormat.MJPEG
                            || metaData.getImageFormat() == CameraDeviceMetaData.ImageFormat.OTHER) {
                        if(candidate.getPayloadType() != UvcFunc.PayloadType.MJPEG) {
                            continue;
                        }
                    }
                    else {
                        if(candidate.getPayloadType() != UvcFunc.PayloadType.H264) {
                            continue;
                        }
                    }
                    capability = candidate;
                    break;
                }

                if(capability == null) {
                    continue;
                }

                // The size filter runs after a capability is found, so a skipped entry can become
                // neither the fallback nor the exact match.
                if(!isSendFullImage) {
                    if(CAMERA_4K_WIDTH <= metaData.getWidth()
                            && CAMERA_4K_HEIGHT <= metaData.getHeight()) {
                        continue;
                    }
                }

                // Only the first surviving entry is recorded as the fallback; later survivors
                // change the result only through an exact match.
                if(!bFindFirstCandidate) {
                    selectCapability = capability;
                    selectMetaData = metaData;
                    bFindFirstCandidate = true;
                }

                // A null deviceId throws inside equalsMetaData and ends in the catch below,
                // leaving the first candidate selected.
                if(this.equalsMetaData(metaData, deviceId, width, height)) {
                    selectCapability = capability;
                    selectMetaData = metaData;
                    break;
                }
            }
        }catch(Exception e) {
            LOGGER.warn(e.toString());
        }

        // The list holds zero or one capability. Capability and metaData are assigned together, so
        // an empty list always comes with entry 0.
        if(selectCapability != null) {
            items.add(selectCapability);
        }

        LOGGER.info("getSelectCameraInfo() selectMetaData=" + selectMetaData + " selectCapability=" + selectCapability);
        return new SelectCameraInfo(items, selectMetaData);
    }

    /**
     * Compares the ID without regard to case and the size exactly, so an entry with zero size
     * matches only when 0,0 is passed.
     */
    private boolean equalsMetaData(CameraDeviceMetaData metaData, String deviceId, int width, int height) {
        if(deviceId.equalsIgnoreCase(metaData.getDeviceId())
                && metaData.getWidth() == width
                && metaData.getHeight() == height) {
            return true;
        }
        return false;
    }

    /**
     * Collects capabilities for the entry with this mibevoDeviceId. An unknown ID returns entry 0
     * with no capabilities. The default entry skips the vendor and product check and receives
     * every MJPEG capability.
     */
    public SelectCameraInfo getCameraInfo(int mibevoDeviceId) {
        LOGGER.info("getCameraInfo called. deviceId: " + mibevoDeviceId);

        List<UvcCameraCapability> items = new ArrayList<>();
        CameraDeviceMetaData selectMetaData = cameraDeviceMetaDataList.get(0);

        try {
            for(CameraDeviceMetaData metaData: cameraDeviceMetaDataList) {
                // The loop does not stop at a match. IDs are unique in the table as initialize and
                // setSupportCameraInfo build it, so at most one entry passes this test.
                if(mibevoDeviceId != metaData.getMibevoDeviceId()) {continue;}

                selectMetaData = metaData;

                try {
                    if(isDefaultCamera(selectMetaData)
                            || (getVendorId(context) == selectMetaData.getDeviceVendorId()
                                && getProductId(context) == selectMetaData.getDeviceProductId())) {
                        // Uses the same payload choice as getSelectCameraInfo.
                        UvcFunc.PayloadType payloadType = metaData.getImageFormat() == CameraDeviceMetaData.ImageFormat.MJPEG
                                || metaData.getImageFormat() == CameraDeviceMetaData.ImageFormat.OTHER ?
                                UvcFunc.PayloadType.MJPEG : UvcFunc.PayloadType.H264;

                        List<UvcCameraCapability> capabilities = getCapability(context, payloadType);

                        // Unlike getSelectCameraInfo, every size-matching capability is kept here,
                        // not only the first.
                        for(UvcCameraCapability capability: capabilities) {
                            if(metaData.getWidth() != 0 && metaData.getWidth() != capability.getWidth()) {continue;}
                            if(metaData.getHeight() != 0 && metaData.getHeight() != capability.getHeight()) {continue;}
                            items.add(capability);
                        }
                    }
                }
                catch(IllegalArgumentException e){
                    LOGGER.info(e.toString());
                }
            }
        }catch(Exception e) {
            LOGGER.warn(e.toString());
        }

        return new SelectCameraInfo(items, selectMetaData);
    }

    /**
     * A read-only view over the live list, so later calls to setSupportCameraInfo show through it.
     */
    public List<CameraDeviceMetaData> getCameraDeviceMetaDataList() {
        return Collections.unmodifiableList(cameraDeviceMetaDataList);
    }

    /**
     * The table is built before the host, so it exists even if host creation fails. An
     * UnsatisfiedLinkError, raised when a native library cannot be loaded, becomes
     * UnsupportedOperationException.
     */
    public void onCreate(Context context) throws UsbException {
        LOGGER.info("onCreate");
        initialize();

        try {
            usbHost = UsbHost.getUsbHost(context, false);
            usbHost.onCreate();
            this.context = context;
        } catch (UnsatisfiedLinkError e) {
            throw new UnsupportedOperationException("not support uvc camera");
        }
    }

    /**
     * Registers the attach and detach receiver once; isStarted blocks a second registration. It
     * does not open a device that is already attached; open does that.
     */
    public void start() {
        if (usbHost == null) {
            throw new UnsupportedOperationException("not support uvc camera");
        }

        synchronized (LOCK) {
            if (isStarted) {
                return;
            }

            LOGGER.info("start() [S]");
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(usbReceiver, filter);
            isStarted = true;
            LOGGER.info("start() [E]");
        }
    }

    /**
     * isStarted is checked under the lock, and the lock is released before closeDevice, which
     * takes LOCK itself and calls listeners outside it. The cleanup afterwards unregisters the
     * receiver, cancels any pending open and clears the flag.
     */
    public void stop() {
        if (usbHost == null) {
            throw new UnsupportedOperationException("not support uvc camera");
        }

        synchronized (LOCK) {
            if (!isStarted) {
                return;
            }
        }

        LOGGER.info("stop() [S]");
        closeDevice();

        synchronized (LOCK) {
            try {
                // unregisterReceiver throws when the receiver is not registered; the error is only
                // logged so the remaining cleanup still runs.
                context.unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                LOGGER.info(e.toString());
            }

            if (streamStarter != null) {
                streamStarter.cancel(true);
                streamStarter = null;
            }

            isStarted = false;
        }

        LOGGER.info("stop() [E]");
    }

    /**
     * Starts StreamStarter only when a video-class device is attached and no function is open yet.
     * The task itself returns at once unless start has run.
     */
    public void open() {
        if (usbHost == null) {
            throw new UnsupportedOperationException("not support uvc camera");
        }

        synchronized (LOCK) {
            UsbDevice usbDevice = getConnectedUsbDevice(context);
            if (usbDevice != null) {
                if (uvcFunc != null) {
                    LOGGER.info("UVC already open.");
                    return;
                }
                streamStarter = new StreamStarter().execute();
            }
        }
    }

    /**
     * Cancels any pending open first, then closes outside the lock. onDisconnect fires whenever a
     * host exists, even if no device was open.
     */
    public void close() {
        if (usbHost == null) {
            throw new UnsupportedOperationException("not support uvc camera");
        }

        synchronized (LOCK) {
            if (streamStarter != null) {
                streamStarter.cancel(true);
                streamStarter = null;
            }
        }

        closeDevice();
    }

    /**
     * Stops first so that the receiver and device are released before the host is destroyed.
     * Afterwards, calls that check usbHost throw, and getInstance returns a new client.
     */
    public void onDestroy() {
        LOGGER.info("onDestroy");

        if (usbHost == null) {
            throw new UnsupportedOperationException("not support uvc camera");
        }

        stop();

        synchronized (LOCK) {
            if (usbHost != null) {
                usbHost.onDestroy();
                usbHost = null;
            }
        }

        listenerSet.clear();
        instance = null;
    }

    public void addDeviceConnectListener(OnDeviceConnectListener listener) {
        listenerSet.add(listener);
    }

    public void removeDeviceConnectListener(OnDeviceConnectListener listener) {
        listenerSet.remove(listener);
    }

    /**
     * Runs on StreamStarter's thread and outside LOCK while the host opens the device. The
     * selection callback returns the first video-class device, or null if there is none. The
     * function lookup then happens under LOCK, and IllegalStateException is thrown when no video
     * function exists, which makes StreamStarter close the device.
     */
    private void openUvcDevice(UsbHost host, long usbDevId)
            throws UsbException {
        LOGGER.info("openDev [S]");
        uvcDev = host.openDev(new ContextWrapper(context), usbDevId, new UsbHost.Callback() {
            @Override
            public UsbDev selectDev(UsbDev.Collection devices) {
                LOGGER.info("UVC selectDev [S]");
                devices = devices.getDev(UsbClass.VIDEO);

                if (devices.isEmpty()) {
                    return null;
                }

                LOGGER.info("UVC selectDev [E]");
                return devices.get(0);
            }
        });
        LOGGER.info("openDev [E]");

        synchronized (LOCK) {
            uvcDev.setThreadPriority(1);

            // Takes the first function of the video class and casts it to UvcFunc.
            for (UsbFunc func : uvcDev.getFuncs()) {
                if (func.getUsbClass() == UsbClass.VIDEO) {
                    uvcFunc = (UvcFunc) func;
                    break;
                }
            }

            if (uvcFunc == null) {
                throw new IllegalStateException("No UVC device");
            }
        }
    }

    /**
     * Returns the raw formats of the open function and throws IllegalStateException if nothing is
     * open.
     */
    public List<UvcFunc.Format> getCapability() throws UsbException {
        synchronized (LOCK) {
            if (uvcFunc == null) {
                throw new IllegalStateException("not open uvc device.");
            }

            return uvcFunc.getFormats();
        }
    }

    /**
     * isClosed is set only when a host exists. Listeners are notified after the lock is released,
     * so their code does not run while other threads wait on LOCK.
     */
    private void closeDevice() {
        LOGGER.info("closeDevice [IN]");
        boolean isClosed = false;

        synchronized (LOCK) {
            if (usbHost != null) {
                LOGGER.info("close [S]");
                usbHost.close();
                LOGGER.info("close [E]");
                uvcDev = null;
                uvcFunc = null;
                isClosed = true;
            }
        }

        if (isClosed) {
            for (OnDeviceConnectListener listener : listenerSet) {
                listener.onDisconnect();
            }
        }

        LOGGER.info("closeDevice [OUT]");
    }

    /**
     * Same as the full overload with a frame-rate divisor of 1.
     */
    public void startStream(UvcFunc.PayloadType payloadType, int width, int height, int outputWidth, int outputHeight, int frameRate, UvcFunc.Callback cb)
            throws UsbException {
        startStream(payloadType, width, height, outputWidth, outputHeight, frameRate, 1, cb);
    }

    /**
     * Converts frames per second to a frame interval, for example 30 fps gives 10000000 / 30 =
     * 333333. frameRate must be non-zero; zero throws ArithmeticException before the lock is
     * taken. Throws IllegalStateException if no function is open.
     */
    public void startStream(UvcFunc.PayloadType payloadType, int width, int height, int outputWidth, int outputHeight, int frameRate, int frameRateDiv, UvcFunc.Callback cb)
            throws UsbException {
        LOGGER.info(String.format("startStream(type=%s width=%d, height=%d, outputWidth=%d, outputHeight=%d, frameRate=%d, frameRateDiv=%d) [S]", payloadType, width, height, outputWidth, outputHeight, frameRate, frameRateDiv));
        // frame interval in 100 ns units
        int interval = 10000000 / frameRate;

        synchronized (LOCK) {
            if (uvcFunc == null) {
                throw new IllegalStateException("not open uvc device.");
            }

            // The decoder's H.264 colour formats are only logged; the colour format set below does
            // not depend on them.
            MediaCodecInfo.CodecCapabilities cap = getDecodeCapabilities();

            if (cap != null) {
                for (int colorFormat : cap.colorFormats) {
                    LOGGER.info("Support ColorFormat=" + colorFormat);
                }
            }

            try {
                // A failure here is logged and the stream still starts.
                uvcFunc.setH264DecoderColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            } catch (UsbException e) {
                LOGGER.warn("Failed to setH264DecoderColorFormat()", e);
            }

            // FIFO size, divisor and RGB flag are set before startStream so that they apply to
            // this stream.
            uvcFunc.setFifoSize(FIFO_SIZE);
            uvcFunc.setFrameRateDiv(frameRateDiv);
            uvcFunc.setH264ConvertToRGBFlag(false);

            final UvcFunc.Format format = new UvcFunc.Format(payloadType, width, height, interval);
            uvcFunc.startStream(format, outputWidth, outputHeight, true, cb);
        }

        LOGGER.info("startStream [E]");
    }

    /**
     * Reads the ID live from UsbManager rather than from the opened device, so it works before
     * open but throws IllegalStateException when nothing video-class is attached. getProductId
     * works the same way.
     */
    public int getVendorId(Context context) {
        UsbDevice uvcDevice = getConnectedUsbDevice(context);
        if (uvcDevice == null) {
            throw new IllegalStateException("device not connected.");
        }
        LOGGER.debug("UVC VendorId=" + uvcDevice.getVendorId());
        return uvcDevice.getVendorId();
    }

    public int getProductId(Context context) {
        UsbDevice uvcDevice = getConnectedUsbDevice(context);
        if (uvcDevice == null) {
            throw new IllegalStateException("device not connected.");
        }
        LOGGER.debug("UVC ProductId=" + uvcDevice.getProductId());
        return uvcDevice.getProductId();
    }

    /**
     * Converts each non-uncompressed format to a capability, with fps = 10000000 / interval. For
     * example, 333333 gives 30 and 666666 gives 15, both of which pass the filter, while 1000000
     * gives 10 and is dropped unless every format is below 15. The formats come through the
     * singleton's open function, and any failure there yields an empty list.
     */
    public List<UvcCameraCapability> getCapability(Context context) {
        UsbDevice uvcDevice = getConnectedUsbDevice(context);
        if (uvcDevice == null) {
            throw new IllegalStateException("device not connected.");
        }

        List<UvcCameraCapability> items = new ArrayList<>();
        List<UvcCameraCapability> candidateItems = new ArrayList<>();
        try {
            List<UvcFunc.Format> formats = UvcCameraClient.getInstance().getCapability();
            for (UvcFunc.Format format : formats) {
                if(format.getPayloadType() == UvcFunc.PayloadType.UNCOMPRESSED) {continue;}

                int frameRate = 10000000 / format.getInterval();
                LOGGER.info(String.format("Capability width:%d height:%d interval:%d frameRate:%d", format.getWidth(), format.getHeight(), format.getInterval(), frameRate));

                items.add(new UvcCameraCapability(
                        format.getPayloadType(),
                        format.getWidth(),
                        format.getHeight(),
                        frameRate));

            }

            for (UvcCameraCapability capability : items) {
                if (capability.getFrameRate() >= MIN_FRAME_RATE) {
                    candidateItems.add(capability);
                }
            }

            if (candidateItems.size() == 0){
                candidateItems.addAll(items);
            }
        }catch(Exception e) {
            LOGGER.warn("failed to getCapability.", e);
        }

        for (UvcCameraCapability capability : candidateItems) {
            LOGGER.info("Arrange " + capability);
        }

        return candidateItems;
    }

    /**
     * Returns a fresh list in the same order, holding only capabilities of the given payload type.
     */
    public  List<UvcCameraCapability> getCapability(Context context, UvcFunc.PayloadType payloadType) {
        List<UvcCameraCapability> items = new ArrayList<>(getCapability(context));
        List<UvcCameraCapability> returnItems = new ArrayList<>();
        for(UvcCameraCapability cap : items){
            if(cap.getPayloadType() == payloadType){
                returnItems.add(cap);
            }
        }

        return returnItems;
    }

    //Identify the device that connected by a USB device class.
    //@return A device object or null.
    public  UsbDevice getConnectedUsbDevice(Context context) {
         UsbDevice returnValue = null;

        if(usbHost == null){
            LOGGER.warn("Not connected Usb Device. (getConnectedUsbDevice called)");
            return returnValue;
        }

        // Returns null when the host is missing, the list is null or nothing matches. With several
        // video-class devices attached, the one returned depends on the HashMap's unspecified
        // iteration order.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> lstDevice = usbManager.getDeviceList();
        if (lstDevice == null) {
            LOGGER.warn("DeviceList is empty. (getConnectedUsbDevice called)");
            return returnValue;
        }

        for (UsbDevice uvcDeviceCandidate : lstDevice.values()) {
            if(UVC_DEVICE_CLASS == uvcDeviceCandidate.getDeviceClass()){
                if(UVC_DEVICE_SUB_CLASS == uvcDeviceCandidate.getDeviceSubclass()){
                    return uvcDeviceCandidate;
                }
            }
        }

        LOGGER.warn("Not match USB device. (getConnectedUsbDevice called)");
        return returnValue;
    }

    /*
    * @return The Type of camera.
    * @deprecated
    * @see CameraController.ConnectedCameraType
    * */
    @Deprecated
    public CameraController.ConnectedCameraType getConnectedCameraType() {
        if(usbHost == null){return CameraController.ConnectedCameraType.NOT_CONNECTED;}

        synchronized (LOCK) {
            if (uvcFunc == null) {
                return CameraController.ConnectedCameraType.NOT_CONNECTED;
            }

            if(isThetaSConnected()
                    || isThetaVConnected()
                    || isRicohRConnected()){
                return CameraController.ConnectedCameraType.VR;
            }

            return CameraController.ConnectedCameraType.NORMAL;
        }
    }

    /*
    * @return Returns True if camera is connected. else False.
    * */
    public boolean isCameraConnected(){
        if(usbHost == null){return false;}

        synchronized (LOCK) {
            if (uvcFunc == null) {
                return false;
            }

            return true;
        }
    }

    /**
     * An empty map means that no device is attached or that no entry matches it. Otherwise the
     * first matching entry's display names are returned.
     */
    public  Map<String, String> getConnectedCameraDisplayInfo() {
        List<CameraDeviceMetaData> itemList;
        try {
            itemList = this.getCurrentDeviceMetaDataList();
        } catch (IllegalStateException e) {
            return Collections.unmodifiableMap(new HashMap<String, String>());
        }
        if(itemList.size() == 0) {
            return Collections.unmodifiableMap(new HashMap<String, String>());
        }

        return itemList.get(0).getDisplayName();
    }

    /**
     * Compares the live vendor and product of the attached device with one fixed pair. Any
     * exception, including the one thrown when no device is attached, gives false. The two methods
     * below follow the same pattern with their own pairs.
     */
    public boolean isThetaSConnected() {
        if(usbHost == null){return false;}

        try {
            return new UsbDeviceInfo(getVendorId(context), getProductId(context)).equals(THETA_S_DEVICE_INFO);
        }catch (Exception e) {
            return false;
        }

    }

    public boolean isThetaVConnected() {
        if(usbHost == null){return false;}

        try {
            return new UsbDeviceInfo(getVendorId(context), getProductId(context)).equals(THETA_V_DEVICE_INFO);
        }catch (Exception e) {
            return false;
        }
    }

    public boolean isRicohRConnected() {
        if(usbHost == null){return false;}

        try {
            return new UsbDeviceInfo(getVendorId(context), getProductId(context)).equals(RICOH_R_DEVICE_INFO);
        }catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when no function is open.
     */
    public int getH264SliceHeight() {
        if (uvcFunc != null) {
            return uvcFunc.getH264SliceHeight();
        }
        return 0;
    }

    /**
     * Returns UNKNOWN when no function is open.
     */
    public UsbMediaDecoder.UsbMediaDecoderColorFormat getH264DecoderColorFormat() {
        if (uvcFunc != null) {
            return uvcFunc.getH264DecoderColorFormat();
        }
        return UsbMediaDecoder.UsbMediaDecoderColorFormat.UNKNOWN;
    }

    /**
     * Returns the first decoder among the regular codecs that lists the MIME type, ignoring case,
     * or null. Below Lollipop it returns null, because the MediaCodecList(int) constructor and
     * getCodecInfos need API 21.
     */
    private static MediaCodecInfo getMediaCodecInfo(String mimeType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();

        for (int i = 0; i < codecInfos.length; i++) {
            MediaCodecInfo info = codecInfos[i];

            if (info.isEncoder()) {
                continue;
            }

            String[] types = info.getSupportedTypes();

            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Fetches the capabilities of the H.264 decoder, if one exists; these are used only for
     * logging in startStream.
     */
    private static MediaCodecInfo.CodecCapabilities getDecodeCapabilities() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        MediaCodecInfo codecInfo = getMediaCodecInfo("video/avc");

        if (codecInfo != null) {
            return codecInfo.getCapabilitiesForType("video/avc");
        }

        return null;
    }

    /**
     * Throws IllegalStateException when no function is open, for example after a detach has closed
     * the device.
     */
    public void stopStream() {
        LOGGER.info("stopStream [S]");

        synchronized (LOCK) {
            if (uvcFunc == null) {
                throw new IllegalStateException("not open uvc device.");
            }
            uvcFunc.stopStream();
        }

        LOGGER.info("stopStream [E]");
    }

   /**
    * Chooses a format, starts the stream at its own size and renders it into the TextureView. The
    * renderer check comes after format selection, so a second call still queries the device before
    * it throws.
    */
   public void startUVCCameraPreview(final TextureView textureView) {
       if (usbHost == null) {
           throw new UnsupportedOperationException("not support uvc camera");
       }

       int width = 0;
       int frameRate = 0;
       int height = 0;
       boolean isYUY2Format = true;
       UvcFunc.PayloadType payloadType = UvcFunc.PayloadType.MJPEG;
       PreviewRenderer.VideoType videoType = PreviewRenderer.VideoType.PLANE;
       // With isSendFullImage false, entries at 3840x1920 or larger are excluded, and no exact
       // match is expected.
       UvcCameraClient.SelectCameraInfo info = this.getSelectCameraInfo(false, "", 0 ,0);
       List<UvcCameraCapability> selectFormats = info.getCameraCapability();

       // In this fallback, isYUY2Format stays true and the video type stays PLANE.
       if(selectFormats.size() == 0){
           List<UvcCameraCapability> items =  this.getCapability(context, UvcFunc.PayloadType.MJPEG);
           if(items.size() == 0){
               throw new IllegalStateException("Failed to get camera capability");
           }

           UvcCameraCapability firstCapability = items.get(0);
           width = firstCapability.getWidth();;
           height = firstCapability.getHeight();
           frameRate = firstCapability.getFrameRate();
           payloadType = firstCapability.getPayloadType();
       }
       else {
           UvcCameraCapability firstCapability = selectFormats.get(0);
           width = firstCapability.getWidth();;
           height = firstCapability.getHeight();
           frameRate = firstCapability.getFrameRate();
           payloadType = firstCapability.getPayloadType();
           isYUY2Format = payloadType == UvcFunc.PayloadType.MJPEG;
           // NORMAL maps to PLANE, DUAL_FISHEYE maps to DUAL_FISHEYE, and every other perspective
           // maps to EQUI.
           videoType = info.getMetaData().getPerspectiveType() == CameraDeviceMetaData.PerspectiveType.NORMAL ? PreviewRenderer.VideoType.PLANE :
                   info.getMetaData().getPerspectiveType() == CameraDeviceMetaData.PerspectiveType.DUAL_FISHEYE ? PreviewRenderer.VideoType.DUAL_FISHEYE : PreviewRenderer.VideoType.EQUI;
       }

       if(previewRenderer != null){
           throw new IllegalStateException("already preview started.");
       }
       // Assigned before the stream starts, since the callback drops frames while the field is
       // null. It is reset on failure so that a later call can try again.
       previewRenderer = new PreviewRenderer();

       // Final copies that the anonymous callback can capture.
       final int frameWidth = width;
       final int frameHeight = height;
       final boolean isYUY2 = isYUY2Format;
       try {
           this.startStream(payloadType, width, height, width, height, frameRate, new UvcFunc.Callback() {
               @Override
               public void recvBuffer(UvcFunc.Buffer buffer)
                       throws UsbException {
                   // Read on every buffer, so frames stop being rendered as soon as
                   // stopUVCCameraPreview clears the field.
                   if(previewRenderer != null) {
                       int sliceHeight = frameHeight;
                       // For H.264 the slice height comes from the function, while MJPEG uses the
                       // frame height. Starting from false, frames 1, 2, 3, 4 give render, skip,
                       // render, skip.
                       if((UvcCameraClient.this.uvcFunc != null && UvcCameraClient.this.uvcFunc.isH264Streaming())) {
                           sliceHeight = UvcCameraClient.this.uvcFunc.getH264SliceHeight();
                           // only every other H.264 frame is rendered
                           if(isPreviewSkip) {
                               isPreviewSkip = false;
                               return;
                           }

                           isPreviewSkip = true;
                       }
                       previewRenderer.setFrame(buffer.getData(), frameWidth, frameHeight, sliceHeight, isYUY2);
                   }
               }
               @Override
               public void onException(Throwable t) {
                   LOGGER.error("onException()", t);
               }
           });
       } catch (UsbException e) {
           // A UsbException is wrapped in an unchecked exception; both paths rethrow after
           // clearing the renderer.
           previewRenderer = null;
           throw new RuntimeException("Failed to startStream.", e);
       } catch (RuntimeException e) {
           previewRenderer = null;
           throw e;
       }
       previewRenderer.start(textureView, videoType);
   }

   /**
    * Throws if no preview is running. An IllegalStateException from stopStream, such as when the
    * device is already closed, is only logged, so the renderer is still stopped and cleared.
    */
   public void stopUVCCameraPreview() {
       if (usbHost == null) {
           throw new UnsupportedOperationException("not support uvc camera");
       }
        if(previewRenderer == null) {
            LOGGER.info("already stopped");
            throw new IllegalStateException("already preview stopped.");
        }

       try {
           this.stopStream();
       }catch (java.lang.IllegalStateException e){
           LOGGER.warn(e.toString());
       }

        previewRenderer.stop();
        previewRenderer = null;
    }

    public boolean isPreviewStarted(){
        return previewRenderer != null;
    }

    /**
     * Replaces the table with the default entry followed by the JSON entries, each given the ID
     * table size plus the camera count. Example: with 2 cameras and items A, VIRTUAL B and C, the
     * result is default 2, A 3 and C 4. B is built with 4 and dropped, so C reuses that ID.
     * Invalid items are logged and skipped. A missing array leaves only the default entry, and the
     * flag is set in every case.
     */
    public void setSupportCameraInfo(JSONObject supportDeviceInfo){
        cameraDeviceMetaDataList.clear();
        addDefaultCamera();

        try {
            JSONArray items = supportDeviceInfo.getJSONArray("support_device");
            int startIndex = Camera.getNumberOfCameras();

            for (int i = 0; i < items.length(); i++) {
                try{
                    CameraDeviceMetaData metaData = new CameraDeviceMetaData.Builder()
                            .metaData(items.getJSONObject(i))
                            .mibevoDeviceId(cameraDeviceMetaDataList.size() + startIndex)
                            .build();

                    if(metaData.getUvcVersion() == CameraDeviceMetaData.UVCVersion.VIRTUAL) {continue;}
                    cameraDeviceMetaDataList.add(metaData);
                }
                catch (JSONException | IllegalArgumentException e) {
                    LOGGER.error("Invalid JSON Format.", e);
                }
            }
        } catch (JSONException e) {
            LOGGER.error("Invalid JSON Format.", e);
        }

        isChangeSupportCamera = true;
    }

    /**
     * Read-and-clear, so only the first call after a change sees true.
     */
    public boolean isChangeSupportCamera(){
        boolean isChanged = isChangeSupportCamera;
        isChangeSupportCamera = false;

        return isChanged;
    }

    /**
     * Only video-class devices count. An attach while started replaces any pending open with a new
     * StreamStarter, and a detach closes the device whether or not the client is started.
     */
    private class UsbAttachedBroadcastReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {

             String action = intent.getAction();
             LOGGER.info(String.format("onReceive(action=%s)", action));
             if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                 UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                 if (device == null) {
                     return;
                 }

                 LOGGER.info(String.format("ATTACHED vendorId=%d, productId=%d, deviceClass=%d deviceSubClass=%d", device.getVendorId(), device.getProductId(), device.getDeviceClass(), device.getDeviceSubclass()));
                 if (device.getDeviceClass() == UVC_DEVICE_CLASS
                         && device.getDeviceSubclass() == UVC_DEVICE_SUB_CLASS) {
                     synchronized (LOCK) {
                         if (!isStarted) {
                             LOGGER.info("already stopped.");
                             return;
                         }

                         // Cancelled first, so the field always refers to the newest task.
                         if (streamStarter != null) {
                             streamStarter.cancel(true);
                             streamStarter = null;
                         }

                         streamStarter = new StreamStarter().execute();
                     }
                 }
             } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                 UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                 if (device == null) {
                     return;
                 }

                 LOGGER.info(String.format("DETACHED deviceClass=%d deviceSubClass=%d", device.getDeviceClass(), device.getDeviceSubclass()));
                 if (device.getDeviceClass() == UVC_DEVICE_CLASS
                         && device.getDeviceSubclass() == UVC_DEVICE_SUB_CLASS) {
                     close();
                 }
             }
         }
     }

    /**
     * Rechecks isStarted under the lock, because stop may have run since the task was scheduled.
     * It copies the host reference so that openUvcDevice runs without holding LOCK. Every failure,
     * including Errors, closes the device, which fires onDisconnect, and success fires onConnect.
     * The result is always 0.
     */
    @SuppressWarnings("deprecation")
    private class StreamStarter extends AsyncTask<Integer, Exception, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {

            try {
                UsbHost host;

                synchronized (LOCK) {
                    if (!isStarted) {
                        return 0;
                    }

                    // Set on the host before openUvcDevice, so these settings apply to this open.
                    usbHost.disableClass(UsbClass.AUDIO);
                    usbHost.getUsbContext().setDebug(false);
                    host = usbHost;
                }

                openUvcDevice(host, 0);

            } catch (UsbException e) {
                LOGGER.warn("UVC startDevice error.Code = " + e.getCode(), e);
                closeDevice();
                return 0;

            } catch (Exception e) {
                LOGGER.warn("UVC startDevice error", e);
                closeDevice();
                return 0;

            } catch (Throwable e) {
                LOGGER.warn("UVC startDevice error.", e);
                closeDevice();
                return 0;
            }

            for (OnDeviceConnectListener listener : listenerSet) {
                listener.onConnect();
            }

            return 0;
        }
    }
}
