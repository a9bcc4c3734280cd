package jp.co.velralio.ucs.UcsClient;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity started when a USB device is attached; it finishes immediately.
 */
public class UsbDeviceAttachedActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any content view is set, so no screen is shown.
        this.finish();
    }
}
