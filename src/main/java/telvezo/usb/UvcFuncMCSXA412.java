/*
 * Drives vendor features of an MCSXA412 camera through the wrapped UvcFunc. Gimbal mode and
 * standby use controls 1 and 3 of the extension unit matched by GUID. Digital zoom uses the
 * processing unit's DIGITAL_MULTIPLIER control instead. The gimbal and standby calls check the
 * device type and find their control again on every call, through findControl, which relies on
 * findExtensionUnit. The zoom calls skip the device-type check. After release clears the
 * reference, each getter returns its failure value and each setter returns false.
 */
package telvezo.usb;

import java.util.Arrays;
import java.util.List;

/**
 * exUVC for MCSXA412
 */
public class UvcFuncMCSXA412 extends UvcFuncExtension {

    private static final int GIMBAL_CONTROL_ID = 1;
    private static final int STANDBY_CONTROL_ID = 3;
    /**
     * Standby is inverted on the wire: 0 means standby on and 1 means off.
     */
    private static final int STANDBY_ON_VALUE = 0;
    private static final int STANDBY_OFF_VALUE = 1;
    /**
     * setDigitalZoom accepts only values from 1 to 4, inclusive at both ends.
     */
    private static final int DIGITAL_ZOOM_MAX = 4;
    private static final int DIGITAL_ZOOM_MIN = 1;
    
    /**
     * Compared byte for byte against each unit's GUID to pick the extension unit.
     */
    private static byte[] EXTENSION_GUID = new byte [] { 0x60, (byte)0xD5, 0x3C, 0x62, 0x20, 0x57, (byte)0xC0, 0x4F, (byte)0xBD, (byte)0xA0, (byte)0xFB, (byte)0xC0, (byte)0xFB, 0x6B, 0x67, (byte)0xA8 };

    private UvcFunc uvcFunc = null;
    UvcFuncMCSXA412 (UvcFunc uvcFunc){
        this.uvcFunc = uvcFunc;
    }

    @Override
    protected void release(){
        uvcFunc = null;
    }

    /**
     * A missing UvcFunc, a wrong device, a missing control and a USB error all return GIMBAL_OFF,
     * so the caller cannot tell a failure from a device that reports off.
     */
    public MCSXA412GimbalMode getGimbalMode()
    {

        if (uvcFunc == null)
            return MCSXA412GimbalMode.GIMBAL_OFF;                       // error

        if (uvcFunc.isMCSXA412() == false)
            return MCSXA412GimbalMode.GIMBAL_OFF;                       // not exUVC MCSXA412

        UvcFunc.Control control = findControl (GIMBAL_CONTROL_ID);
        if (null == control)
            return MCSXA412GimbalMode.GIMBAL_OFF;                       // error

        int mode_val;
        // Default for unmatched values: a read of 1, or of anything other than 0 and 2, is
        // reported as GIMBAL_LENS_OPTICAL_AXIS.
        MCSXA412GimbalMode mode = MCSXA412GimbalMode.GIMBAL_LENS_OPTICAL_AXIS;

        try{
            mode_val = (int)control.recvCur();
            if (mode_val == UvcFuncMCSXA412.MCSXA412GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE.getValue()){
                mode = MCSXA412GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE;
            }else if (mode_val == UvcFuncMCSXA412.MCSXA412GimbalMode.GIMBAL_OFF.getValue()){
                mode = MCSXA412GimbalMode.GIMBAL_OFF;
            }
        }catch (UsbException e){
            e.printStackTrace();
            return MCSXA412GimbalMode.GIMBAL_OFF;
        }
        return mode;
    }

    /**
     * Sends the enum's raw value (0, 1 or 2) as the current setting. Returns true only when
     * sendCur completes without a UsbException.
     */
    public boolean setGimbalMode(MCSXA412GimbalMode mode)
    {

        if (uvcFunc == null)
            return false;                       // error

        if (uvcFunc.isMCSXA412() == false)
            return false;                       // not exUVC MCSXA412

        UvcFunc.Control control = findControl (GIMBAL_CONTROL_ID);
        if (null == control)
            return false;                       // error

        try{
            control.sendCur(mode.getValue());
            return true;
        }catch (UsbException e){
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Returns true only when the device reads back 0. A read of 1 or any other value gives false,
     * and so does any failure.
     */
    public boolean getStandbyMode()
    {
        if (uvcFunc == null)
            return false;

        if (uvcFunc.isMCSXA412() == false)
            return false;                       // not exUVC MCSXA412

        UvcFunc.Control control = findControl (STANDBY_CONTROL_ID);
        if (null == control)
            return false;                           // error

        int mode_val;

        try {
            mode_val = (int) control.recvCur();
            if (mode_val == STANDBY_ON_VALUE) {
                return true;                        // ON
            }
        }catch (UsbException e){
            e.printStackTrace();
        }
        return false;                       // OFF
    }

    public boolean setStandbyMode(boolean enable)
    {
        if (uvcFunc == null)
            return false;

        if (uvcFunc.isMCSXA412() == false)
            return false;                       // not exUVC MCSXA412

        UvcFunc.Control control = findControl (STANDBY_CONTROL_ID);
        if (null == control)
            return false;                           // error

        // true sends 0 and false sends 1, the same inverted encoding that getStandbyMode reads.
        int mode_val = enable ? STANDBY_ON_VALUE : STANDBY_OFF_VALUE;
        try{
            control.sendCur(mode_val);
            return true;
        }catch (UsbException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when there is no UvcFunc, no DIGITAL_MULTIPLIER control or no GET_CUR support.
     * Zero lies outside the settable range of 1 to 4.
     */
    public int getDigitalZoom() {
        if (uvcFunc == null)
            return 0;

//      Use Processing Unit instead of Extension Unit
        UvcFunc.Control control = uvcFunc.getProcessingUnit().getControl(UvcFunc.ProcessingUnitControlId.DIGITAL_MULTIPLIER);
        if (null == control)
                return 0;

        return (int)(control.isGetCurSupported()?control.getCur():0);
    }

    public boolean setDigitalZoom(int value) {
        if (uvcFunc == null)
            return false;

        // Out-of-range values fail before any USB traffic: 0 or 5 return false, while 1 through 4
        // go on.
        if (value > DIGITAL_ZOOM_MAX || value < DIGITAL_ZOOM_MIN)
            return false;

//      Use Processing Unit instead of Extension Unit
        UvcFunc.Control control = uvcFunc.getProcessingUnit().getControl(UvcFunc.ProcessingUnitControlId.DIGITAL_MULTIPLIER);
        if (null == control)
            return false;

        // A control without SET_CUR support falls through to false without sending anything.
        if (control.isSetCurSupported()) {
            try {
                control.sendCur((long) value);
                return true;
            } catch (telvezo.usb.UsbException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Raw values written to and read from the gimbal control; getValue is package-private.
     */
    public enum MCSXA412GimbalMode {
        GIMBAL_KEEP_HORIZONTAL_ANGLE(0),        // keep H angle mode
        GIMBAL_LENS_OPTICAL_AXIS(1),            // linked with optical axis mode
        GIMBAL_OFF(2);                          // off

        private int value;
        MCSXA412GimbalMode(int value){
            this.value = value;
        }
        int getValue(){return value;}
    }

    /**
     * Scans the units in list order and keeps the first extension unit whose GUID matches, or
     * returns null if none does.
     */
    private UvcFunc.Unit findExtensionUnit (){
        UvcFunc.Unit extensionUnit = null;
        if (null == uvcFunc)
            return null;

        List<UvcFunc.Unit> units = uvcFunc.getUnits();
        for (UvcFunc.Unit unit : units) {
            if (unit.getUnitType() == UvcFunc.UnitType.ExtensionUnit && Arrays.equals(unit.getGuid(), EXTENSION_GUID)) {
                extensionUnit = unit;
                break;
            }
        }

        return extensionUnit;
    }

    /**
     * Returns the first control of the matched extension unit whose numeric id equals controlId,
     * or null when the unit or the control is missing. The cast assumes the unit's controls carry
     * an ExtensionUnitControlId.
     */
    private UvcFunc.Control findControl(int controlId){

        UvcFunc.Unit extensionUnit = findExtensionUnit();
        if (null == extensionUnit)
            return null;

        UvcFunc.Control control = null;
        List<UvcFunc.Control> controls = extensionUnit.getControls();
        for (int i = 0; i < controls.size(); i++){
            UvcFunc.ExtensionUnitControlId controlIdObj = (UvcFunc.ExtensionUnitControlId) controls.get(i).getControlId();
            if (controlIdObj.getId() == controlId){
                control = extensionUnit.getControl(controls.get(i).getControlId());
                break;
            }
        }
        return control;
    }
}
