package jp.co.velralio.ucs.UcsClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests only, until the engine and USB stand-ins are registered for all tests in
 * robolectric.properties: these skip loading the engine's and the USB driver's native libraries, so
 * that VCService can be created for the tests that start no conference; the native methods then
 * answer default values. Drop them from the tests' {@code @Config} once the stand-ins are there.
 */
public class NoNativeLibraries {

    @Implements(className = "com.velralio.mibevo.MibevoJniWrapper")
    public static class Engine {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(className = "telvezo.usb.UsbJNI")
    public static class Usb {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }
}
