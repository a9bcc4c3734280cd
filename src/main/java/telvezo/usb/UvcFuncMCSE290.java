/*
 * Reads and sets a camera's HDR mode by exchanging JSON-RPC text through three controls of a UVC
 * extension unit identified by a fixed GUID. Each public call first resolves the unit and its set,
 * response and status controls from the function's units. It then writes a length-prefixed request
 * into the set control, polls the status control until its first byte equals BUSY_FLAG, and reads
 * the length-prefixed reply from the response control. Both calls return early (getHdr with false)
 * once release has run, while the function isn't streaming, or when the unit or a control can't be
 * found.
 */
package telvezo.usb;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UvcFuncMCSE290 extends UvcFuncExtension {

    /**
     * Control ids within the extension unit, matched against ExtensionUnitControlId.getId() in
     * resolveControls.
     */
    private static final int SET_CONTROL_ID = 2;
    private static final int RESPONSE_CONTROL_ID = 3;
    private static final int STATUS_CONTROL_ID = 4;
    private static final int QUERY_FLAG = 1 << 0;
    private static final int ACK_FLAG = 1 << 1;
    private static final int BUSY_FLAG = 1 << 2;
    private static final int ERROR_FLAG = 1 << 3;
    private static final int READY_FLAG = 1 << 0;
    private static final int DONE_FLAG = 1 << 1;

    /**
     * Request payloads are copied from offset 2 of the set-control buffer, with their byte length
     * stored at offset 1.
     */
    private static byte[] GET_HDR_REQUEST = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"getHDR\",\"params\":[]}".getBytes();
    /**
     * The %s receives true or false from setHdr, unquoted, so the parameter is a JSON boolean.
     */
    private static String SET_HDR_REQUEST_FORMAT = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"setHDR\",\"params\":[{\"param1\": %s}]}";
    /**
     * Compared byte for byte with each extension unit's GUID to pick the unit to talk to.
     */
    private static byte[] EXTENSION_GUID = new byte[]{-50, 81, 123, 28, -71, -48, -106, 79, -98, -119, -86, -13, 116, 41, 14, 76};

    private UvcFunc func = null;

    /**
     * Cached by resolveControls and re-resolved on every getHdr and setHdr call.
     */
    private UvcFunc.Control setControl = null;
    private UvcFunc.Control responseControl = null;
    private UvcFunc.Control statusControl = null;

    UvcFuncMCSE290(UvcFunc uvcFunc) {
        super();
        func = uvcFunc;
    }

    @Override
    protected void release() {
        func = null;
    }

    private void clearControls() {
        setControl = null;
        responseControl = null;
        statusControl = null;
    }

    /**
     * Returns true only when an extension unit with EXTENSION_GUID exists and all three controls
     * were found in it.
     */
    private boolean resolveControls() {
        UvcFunc.Unit extensionUnit = null;
        for (UvcFunc.Unit unit : func.getUnits()) {
            if ((unit.getUnitType() == UvcFunc.UnitType.ExtensionUnit) && (Arrays.equals(unit.getGuid(), EXTENSION_GUID))) {
                extensionUnit = unit;
                break;
            }
        }
        // With no matching unit, the previously cached controls are left as they were.
        if (extensionUnit == null) {
            return false;
        }
        clearControls();
        List<? extends UvcFunc.Control> controls = extensionUnit.getControls();
        for (int i = 0; i < controls.size(); i++) {
            // The cast relies on controls of an extension unit carrying ExtensionUnitControlId
            // ids; another id type would throw ClassCastException.
            UvcFunc.ExtensionUnitControlId controlId = (UvcFunc.ExtensionUnitControlId) controls.get(i).getControlId();
            if (controlId.getId() == SET_CONTROL_ID) {
                setControl = extensionUnit.getControl(controls.get(i).getControlId());
            } else if (controlId.getId() == RESPONSE_CONTROL_ID) {
                responseControl = extensionUnit.getControl(controls.get(i).getControlId());
            } else if (controlId.getId() == STATUS_CONTROL_ID) {
                statusControl = extensionUnit.getControl(controls.get(i).getControlId());
            }
            // Stops scanning as soon as all three controls are set, so a later control with a
            // repeated id cannot replace an earlier match.
            if (setControl != null && responseControl != null && statusControl != null) {
                break;
            }
        }
        return (setControl == null || responseControl == null || statusControl == null) ? false : true;
    }

    public boolean getHdr() throws UsbException {
        int counter = 0;
        if (func == null || !func.isStreaming() || !resolveControls()) {
            return false;
        }
        // The request buffer spans the full set-control size; byte 0 and the unused tail stay
        // zero.
        int maxCommandSize = setControl.getSize();
        byte[] setRequest = new byte[maxCommandSize];
        System.arraycopy(GET_HDR_REQUEST, 0, setRequest, 2, GET_HDR_REQUEST.length);
        setRequest[1] = (byte) GET_HDR_REQUEST.length;
        setControl.sendCur(setRequest, maxCommandSize);
        byte[] statusRead = new byte[statusControl.getSize()];
        // Polls until the status byte equals BUSY_FLAG exactly, so a value with extra bits set
        // does not count. Each other read increments counter, so after 101 non-matching reads
        // getHdr gives up with false.
        while (func.isStreaming()) {
            statusControl.recvCur(statusRead, statusRead.length);
            if (statusRead[0] == BUSY_FLAG) {
                break;
            }
            counter++;
            if (counter > 100) {
                return false;
            }
        }
        // Covers the loop ending because streaming stopped rather than by the break.
        if (!func.isStreaming()) {
            return false;
        }
        byte[] responseBuffer = new byte[responseControl.getSize()];
        responseControl.recvCur(responseBuffer, responseBuffer.length);
        // Byte 1 holds the reply length and the JSON text starts at byte 2, mirroring the request
        // framing.
        int rawResponseSize = responseBuffer[1];
        byte[] rawResponse = new byte[rawResponseSize];
        System.arraycopy(responseBuffer, 2, rawResponse, 0, rawResponseSize);
        try {
            // Returns true only when the hdr value of the first result element reads "true"; JSON
            // parse failures such as missing keys yield false.
            JSONArray result = new JSONObject(new String(rawResponse)).getJSONArray("result");
            if (result.length() <= 0) {
                return false;
            }
            return ((JSONObject) result.get(0)).getString("hdr").equals("true");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Sends setHdr with the same framing and wait as getHdr, but returns silently on every failure
     * path.
     */
    public void setHdr(boolean hdr) throws UsbException {
        int counter = 0;
        if (func == null || !func.isStreaming() || !resolveControls()) {
            return;
        }
        int maxCommandSize = setControl.getSize();
        byte[] setRequest = new byte[maxCommandSize];
        byte[] requestBytes = String.format(SET_HDR_REQUEST_FORMAT, hdr ? "true" : "false").getBytes();
        System.arraycopy(requestBytes, 0, setRequest, 2, requestBytes.length);
        setRequest[1] = (byte) requestBytes.length;
        setControl.sendCur(setRequest, maxCommandSize);
        byte[] statusRead = new byte[statusControl.getSize()];
        while (func.isStreaming()) {
            statusControl.recvCur(statusRead, statusRead.length);
            // Same exit rule as getHdr: more than 100 non-BUSY_FLAG reads end the call.
            if (statusRead[0] != BUSY_FLAG) {
                counter++;
                if (counter > 100) {
                    return;
                }
            } else {
                break;
            }
        }
        if (!func.isStreaming()) {
            return;
        }
        byte[] responseBuffer = new byte[responseControl.getSize()];
        // The reply is read but not examined, so the outcome of the set isn't reported.
        responseControl.recvCur(responseBuffer, responseBuffer.length);
    }
}
