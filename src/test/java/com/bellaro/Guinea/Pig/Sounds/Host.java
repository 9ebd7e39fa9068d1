/*
 * Test support that plays the Android host for the app's services under Robolectric. The
 * constructor creates AudioService and AudioCacheService and registers their binders, so the
 * activity's binds succeed. Each later lookup returns the same cached instance. runStartedServices
 * drains the started-intent queue, skipping the recorded bind intents, and calls each service
 * directly. waitFor idles the main looper until work from background threads lands.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for the app's services under Robolectric, which neither creates a
 * service on bindService nor runs a started one: it creates each service once, answers the
 * activity's binds with their binders, and hands started intents to them.
 */
final class Host {
    /**
     * One instance per service class, created on first use and reused by binds, starts and tests.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    final Application app = RuntimeEnvironment.getApplication();
    private final java.util.List<Intent> bindIntents = new java.util.ArrayList<>();
    /**
     * Each onStartCommand gets the next id, starting at 1.
     */
    private int startId = 1;

    Host() {
        bindable(new Intent("com.bellaro.Guinea.Pig.Sounds.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * Creates the service and calls onBind once. That binder is returned for every bind of a
     * matching intent, and the intent is kept so runStartedServices can skip it.
     */
    private void bindable(Intent intent) {
        bindIntents.add(intent);
        Service service = service(intent.getComponent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(app, type));
    }

    private Service service(ComponentName name) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
            Service service = services.get(type);
            if (service == null) {
                // create() runs onCreate, so a service is ready before its first bind or start.
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * filterEquals compares action, data, type, component and categories but ignores extras.
     */
    private boolean isBindIntent(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper until the condition holds, for work on background threads (AsyncTask,
     * downloads); fails after ten seconds.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // A wall-clock deadline, because the awaited work runs on real threads rather than on the
        // looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Hands every intent started so far (and any that those start) to its service, then runs the
     * main looper. An IntentService's work runs here at once, on this thread. Robolectric also
     * lists the activity's bind intents as started; Android would not start the service for
     * those, so they are passed over.
     */
    void runStartedServices() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while (true) {
            // Idling before each take lets looper work queue further intents, so they are handled
            // in the same call.
            ShadowLooper.idleMainLooper();
            intent = shadow.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (isBindIntent(intent)) {
                continue;
            }
            Service service = service(intent.getComponent());
            if (service instanceof IntentService) {
                try {
                    // onHandleIntent is protected, so it is called by reflection. Any exception it
                    // throws arrives wrapped and is rethrown as IllegalStateException.
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                service.onStartCommand(intent, 0, startId++);
            }
        }
    }
}
