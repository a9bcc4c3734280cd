package jp.co.velralio.ucs.UcsClient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides Service Binder.
 */
public class ServiceBinder {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceBinder.class);

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, or after
     * setServiceForTests, so callers must check getService() for null.
     */
    private static VCService mService = null;

    private static ServiceConnection mCallback;

    /**
     * The binder is cast to VCService.VCServiceBinder, so this connection only works with
     * VCService. mCallback must be set by bindToService before the connection arrives.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            LOGGER.debug("onServiceConnected");
            mService = ((VCService.VCServiceBinder) localBinder).getService();

            // Call back to caller of bindToService.
            mCallback.onServiceConnected(className, localBinder);
        }

        public void onServiceDisconnected(ComponentName className) {
            LOGGER.debug("onServiceDisconnected");

            // Call back to caller of bindToService.
            mCallback.onServiceDisconnected(className);
            // After a disconnect, both fields are cleared, so a new bindToService call is needed
            // to get the service again.
            mCallback = null;
            mService = null;
        }
    };

    public static VCService getService() {
        return mService;
    }

    /**
     * Start VCService and bind to it.
     *
     * @param context
     *            application context
     * @param callback
     *            caller class to be called it after bind finished
     */
    public static void bindToService(final Context context, final ServiceConnection callback) {
        mCallback = callback;

        Intent serviceIntent = new Intent(context, VCService.class);
        // With flag 0 on the next line, bindService does not create the service. It has to be
        // started here for the connection to be made.
        context.startService(serviceIntent);
        context.bindService(serviceIntent, serviceConnection, 0);
    }

    /**
     * Unbind from and stop VCService.
     *
     * @param context
     *            application context
     */
    public static void unbindFromService(final Context context) {
        // The service was both started and bound, so it ends only once it is unbound and also
        // stopped.
        context.unbindService(serviceConnection);
        mService = null;

        Intent serviceIntent = new Intent(context, VCService.class);
        context.stopService(serviceIntent);
    }

    //Only for test
    public static void setServiceForTests(VCService service) {
        mService = service;
    }
}
