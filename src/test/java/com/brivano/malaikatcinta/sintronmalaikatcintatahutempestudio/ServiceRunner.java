package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the system's part for the app's services in a test: it starts each service the app asks
 * for (one instance per class, as Android keeps), runs the main looper, and records the app's
 * local broadcasts.
 */
final class ServiceRunner {
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final List<Intent> started = new ArrayList<Intent>();
    private final Map<String, Service> running = new HashMap<String, Service>();
    private int startId;

    ServiceRunner() {
        // LocalBroadcastManager is a process-wide singleton; each test gets a fresh one, as a
        // fresh process would have, so no receiver of an earlier test hears this test's broadcasts.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts of these actions. */
    ServiceRunner listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        Service service = running.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type.getName(), service);
            // A service that clients bind to hands them its binder, as the system would; the app
            // binds with the service's START action.
            IBinder binder = service.onBind(new Intent());
            if (binder != null) {
                Application app = RuntimeEnvironment.getApplication();
                String start = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio."
                    + (type == AudioService.class ? "audio" : "AudioCache") + ".action.START";
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(start, null, app, type),
                    new ComponentName(app, type), binder);
            }
        }
        return (S)service;
    }

    /** Destroys the running instance of the service, as the system does when it stops it. */
    void stop(Class<? extends Service> type) {
        Service service = running.remove(type.getName());
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Starts every service the app has asked for since the last call. */
    void deliverStarts() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(intent);
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Delivers starts and runs the main looper until the condition holds, for up to 20 s. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; broadcasts: " + broadcasts);
            }
            deliverStarts();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    boolean received(String action) {
        return last(action) != null;
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
