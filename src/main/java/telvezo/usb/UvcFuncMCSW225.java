/*
 * Reads and writes the conversion gain of an MCSW225 camera through a vendor extension unit of the
 * wrapped UvcFunc. Each get or set first checks that a UvcFunc is held and reports itself as an
 * MCSW225. It then finds the gain control again on every call, by scanning the units for the
 * matching extension GUID and the control id 11. After release clears the reference, setting
 * returns false and getting returns CONVERSIONGAIN_NONE.
 */
package telvezo.usb;

import java.util.Arrays;
import java.util.List;

/**
 * exUVC for MCSW225
 */
public class UvcFuncMCSW225 extends UvcFuncExtension {

    private static final int CONVERSION_GAIN_CONTROL_ID = 11;
  /**
   * Compared byte for byte with each unit's GUID through Arrays.equals; only an extension unit
   * with exactly these sixteen bytes is used.
   */
  private static byte[] EXTENSION_GUID = new byte [] { 0x0A, 0x3E, (byte)0x18, 0x74, (byte)0x82, 0x54, 0x1A, 0x48, (byte)0xB4, 0x02, 0x48, (byte)0xB8, (byte)0xB8, (byte)0xC4, (byte)0x9C, (byte)0xC8 };

    private UvcFunc uvcFunc = null;
    UvcFuncMCSW225(UvcFunc uvcFunc){
        this.uvcFunc = uvcFunc;
    }

    @Override
    protected void release(){
        uvcFunc = null;
    }

    /**
     * Set Conversion gain
     * @param conversion
     *          Conversion gain
     * @return true: success, false: failure
     */
    public boolean setConversionGain(UvcFunc.MCSW225ConversionGainType conversion)
    {
        if (uvcFunc == null)
            return false;

        // NONE is treated as a no-op request: it returns true before the device-type check, so it
        // succeeds even on a device that is not an MCSW225.
        if (conversion == UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_NONE) {
            return true;
        }

        if (uvcFunc.isMCSW225() == false){
            // not an MCSW225 device
            return false;
        }

        UvcFunc.Control control = findGainControl();
        if (null == control) {
            return false;
        }

        // A USB failure is printed and reported as false rather than thrown to the caller.
        try {
            control.sendCur (conversion.getValue());
            return true;
        }catch (telvezo.usb.UsbException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Get Conversion gain
     * @return Conversion gain, CONVERSIONGAIN_NONE on failure
     */
    public UvcFunc.MCSW225ConversionGainType getConversionGain() {
        if (uvcFunc == null)
            return UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_NONE;

        if (uvcFunc.isMCSW225() == false) {
            // not an MCSW225 device
            return UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_NONE;
        }

        UvcFunc.Control control = findGainControl();
        if (null == control) {
            return UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_NONE;
        }

        int value;
        UvcFunc.MCSW225ConversionGainType conversion = UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_NONE;
        try {
            value = (int) control.recvCur();
            // Only the raw values of LOW and HIGH are mapped. Any other value read back leaves the
            // result at NONE, the same answer given for errors.
            if (value == UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_LOW.getValue()) {
                conversion = UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_LOW;
            } else if (value == UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_HIGH.getValue()) {
                conversion = UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_HIGH;
            }
        } catch (telvezo.usb.UsbException e) {
            conversion = UvcFunc.MCSW225ConversionGainType.CONVERSIONGAIN_NONE;
        }

        return conversion;
    }

    /**
     * Takes the first extension unit whose GUID matches, then the first of its controls whose id
     * is 11, and returns null if either is missing. The cast assumes every control of that unit
     * reports an ExtensionUnitControlId.
     */
    private UvcFunc.Control findGainControl() {
        if (uvcFunc == null)
            return null;

        List<UvcFunc.Unit> units = uvcFunc.getUnits();
        UvcFunc.Unit extensionUnit = null;
        for (UvcFunc.Unit unit : units) {
            if (unit.getUnitType() == UvcFunc.UnitType.ExtensionUnit && Arrays.equals(unit.getGuid(), EXTENSION_GUID)) {
                extensionUnit = unit;
                break;
            }
        }
        if (null == extensionUnit){
            return null;
        }

        UvcFunc.Control control = null;
        List<UvcFunc.Control> controls = extensionUnit.getControls();
        for (int i = 0; i < controls.size(); i++) {
            UvcFunc.ExtensionUnitControlId controlId = (UvcFunc.ExtensionUnitControlId) controls.get(i).getControlId();
            if (controlId.getId() == CONVERSION_GAIN_CONTROL_ID) {
                control = extensionUnit.getControl(controls.get(i).getControlId());
                break;
            }
        }

        return control;
    }
}
