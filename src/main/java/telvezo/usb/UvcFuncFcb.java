package telvezo.usb;

public class UvcFuncFcb extends UvcFuncExtension {

    /**
     * Sent by setFDTWndTTL(true); passing false sends 0 instead.
     */
    private final static int FDT_WND_TTL = 8;

    private UvcFunc func = null;

    UvcFuncFcb(UvcFunc uvcFunc) {
        super();
        func = uvcFunc;
    }

    /**
     * After release, the methods that check func return false, 0, null or nothing.
     */
    @Override
    protected void release() {
        func = null;
    }

    /**
     * FCB one push AF.
     *
     * @param x horizontal position (0-2)
     * @param y vertical position (0-2)
     * @return true if the command succeeded
     */
    public boolean onePushAF(int x, int y) {
        // Out-of-range positions return false without reaching the device. Only a native result of
        // 0 counts as success.
        if (func == null) return false;
        if (x >= 3 || x < 0) return false;
        if (y >= 3 || y < 0) return false;

        return UsbJNI.fcbOnePushAf(func.getHandle(), x, y) == 0;
    }

    /**
     * FCB support stabilization.
     *
     * @param sw switch on or off
     */
    public boolean executeStabilization(boolean sw) {
        if (func == null) return false;

        return UsbJNI.fcbSetStabilization(func.getHandle(), sw);
    }

    /**
     * FCB support face detection.
     *
     * @param sw switch on or off
     */
    public boolean executeFaceDetection(boolean sw) {
        if (func == null) return false;

        return UsbJNI.fcbSetFaceDetection(func.getHandle(), sw);
    }

    /**
     * FCB support face detection number of faces.
     *
     * @return number of Face
     */
    public int getFDTFaceNum() throws UsbException {
        if (func == null) return 0;

        int[] buff = new int[1];

        UsbJNI.applyArray(func.getHandle(), buff);

        return buff[0];
    }

    /**
     * FCB support face detection get FDT Face.
     *
     * @return FCB Face
     * @throws UsbException
     */
    public UvcFunc.FCBFDTFace[] getFDTFace() throws UsbException {
        if (func == null) return null;

        // A count of zero or less gives null rather than an empty array.
        int size = getFDTFaceNum();
        if (size <= 0) return null;

        UvcFunc.FCBFDTFace[] faceAry = new UvcFunc.FCBFDTFace[size];
        for (int i = 0; i < size; i++) {
            faceAry[i] = func.new FCBFDTFace();
        }

        fillFaces(faceAry);

        return faceAry;
    }

    private void fillFaces(UvcFunc.FCBFDTFace[] faceAry) throws UsbException {
        if (func == null) return;

        // Each face takes six ints, and the first int of each group is never read. Example: face 2
        // uses buff[13] through buff[17].
        int[] buff = new int[faceAry.length * 6];

        UsbJNI.applyCount(func.getHandle(), faceAry.length, buff);

        for (int i = 0; i < faceAry.length; i++) {
            faceAry[i].setPosX(buff[i * 6 + 1]);
            faceAry[i].setPosY(buff[i * 6 + 2]);
            faceAry[i].setSize(buff[i * 6 + 3]);
            faceAry[i].setAngle(buff[i * 6 + 4]);
            faceAry[i].setNode(buff[i * 6 + 5]);
        }
    }

    /**
     * FCB support face detection Set TTL.
     *
     * @throws UsbException
     */
    public void setFDTWndTTL(boolean isEnable) throws UsbException {
        if (func == null) return;

        int ttl = isEnable ? FDT_WND_TTL : 0;

        UsbJNI.fcbSetFdtWndTtl(func.getHandle(), ttl);
    }
}
