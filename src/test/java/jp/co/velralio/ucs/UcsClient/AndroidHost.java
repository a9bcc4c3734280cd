package jp.co.velralio.ucs.UcsClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: starts the activities the app asks for, one after the
 * other, keeping the stopped ones beneath (a singleTask one already started comes back to the
 * front with the intent), and creates VCService when an activity starts and binds it, handing its binder to the
 * bound connections. What VCService.onCreate throws is reported to the given listener as it happens.
 */
public class AndroidHost {

    public interface Listener {
        void onServiceCreateFailed(Throwable error);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ComponentName serviceName = new ComponentName(app, VCService.class);
    private final Listener listener;
    private ActivityController<? extends Activity> current;
    /** The stopped activities beneath the one showing, the last started first. */
    private final Deque<ActivityController<? extends Activity>> beneath = new ArrayDeque<>();
    /** The request codes of the activities started for a result. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /** The activity showing was stopped by pressHome. */
    private boolean atHome;
    private VCService service;
    private final Set<ServiceConnection> connected = new HashSet<>();

    public AndroidHost(Listener listener) {
        this.listener = listener;
        // Binding is answered by serveService once the service exists, as Android would.
        shadowApp.declareComponentUnbindable(serviceName);
    }

    /** Starts the intent and follows the activities started after it, with the clock running. */
    public Activity follow(Intent intent, Duration clock) {
        start(intent);
        for (Intent next; ; ) {
            ShadowLooper.idleMainLooper(clock.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            serveService();
            next = shadowApp.getNextStartedActivity();
            if (next == null) {
                return current.get();
            }
            start(next);
        }
    }

    /**
     * Lets the app run (its own threads, the main looper, the activities it starts) until the
     * condition holds, and returns the activity then showing.
     */
    public Activity runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            serveService();
            for (Intent next; (next = shadowApp.getNextStartedActivity()) != null; ) {
                start(next);
            }
            if (condition.getAsBoolean()) {
                return current.get();
            }
            if (current.get().isFinishing() && !beneath.isEmpty()) {
                resumeBeneath();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + current.get().getClass().getSimpleName());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The user goes to the home screen: the activity showing stops, the app keeps running. */
    public void pressHome() {
        current.pause().stop();
        atHome = true;
    }

    public Activity current() {
        return current.get();
    }

    public VCService getService() {
        return service;
    }

    /** Ends the activity showing and the service, as Android would when the app's task goes. */
    public void close() {
        if (current != null) {
            current.pause().stop().destroy();
            current = null;
        }
        if (service != null) {
            service.onDestroy();
            service = null;
        }
        beneath.clear();
        requestCodes.clear();
        connected.clear();
        ServiceBinder.setServiceForTests(null);
    }

    private void start(Intent intent) {
        // Activities started for a result are listed in the same order, whoever started them.
        ShadowActivity.IntentForResult forResult = current == null ? null
                : shadowOf(current.get()).getNextStartedActivityForResult();
        if (intent.getComponent() == null) {
            // For another app (the permission dialog, a browser, the settings): not followed.
            return;
        }
        if (bringToFront(intent)) {
            return;
        }
        if (atHome) {
            atHome = false;
            beneath.push(current);
        } else if (current != null && !current.get().isFinishing()) {
            current.pause().stop();
            beneath.push(current);
        } else if (current != null) {
            current.pause().stop().destroy();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, intent).setup();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                requestCodes.put(current.get(), forResult.requestCode);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        serveService();
    }

    /**
     * Ends the finished activity showing and brings back the one beneath it with its result, as
     * Android does.
     */
    public Activity resumeBeneath() {
        Activity finished = current.get();
        ShadowActivity shadow = shadowOf(finished);
        current.pause().stop().destroy();
        current = beneath.pop();
        Integer requestCode = requestCodes.remove(finished);
        if (requestCode != null) {
            shadowOf(current.get()).callOnActivityResult(requestCode, shadow.getResultCode(),
                    shadow.getResultIntent());
        }
        current.restart().resume();
        serveService();
        return current.get();
    }

    /**
     * A singleTask activity already started takes the intent instead of a new instance: the
     * activities above it end and it comes to the front with onNewIntent, as Android does.
     */
    private boolean bringToFront(Intent intent) {
        ActivityInfo info;
        try {
            info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && current != null
                && current.get().getClass().getName().equals(info.name)) {
            if (atHome) {
                atHome = false;
                current.restart().newIntent(intent).resume();
            } else {
                current.newIntent(intent);
            }
            return true;
        }
        if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK || !isStarted(info.name)) {
            return false;
        }
        current.pause();
        if (!current.get().getClass().getName().equals(info.name)) {
            current.stop().destroy();
            while (!beneath.peek().get().getClass().getName().equals(info.name)) {
                beneath.pop().destroy();
            }
            current = beneath.pop();
            current.newIntent(intent).restart();
        } else {
            current.newIntent(intent);
        }
        current.resume();
        return true;
    }

    private boolean isStarted(String name) {
        if (current != null && current.get().getClass().getName().equals(name)) {
            return true;
        }
        for (ActivityController<? extends Activity> stopped : beneath) {
            if (stopped.get().getClass().getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void serveService() {
        for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
            if (!serviceName.equals(started.getComponent())) {
                continue;
            }
            if (service == null) {
                try {
                    service = Robolectric.buildService(VCService.class, started).create().get();
                } catch (Throwable e) {
                    listener.onServiceCreateFailed(e);
                    continue;
                }
            }
            IBinder binder = service.onBind(started);
            for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
                // Android connects a connection once, however often it is bound.
                if (connected.add(connection)) {
                    connection.onServiceConnected(serviceName, binder);
                }
            }
        }
    }
}
