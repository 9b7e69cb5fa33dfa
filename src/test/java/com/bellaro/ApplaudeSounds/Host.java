package com.bellaro.ApplaudeSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The system's part under Robolectric, for tests and the start command: it creates the app's
 * services, hands their binders to bindService, delivers startService intents, and runs
 * background tasks and the main looper until the app has nothing left to do.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ArrayDeque<Runnable> background = new ArrayDeque<>();
    private int startId;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The broadcast manager is a static singleton: without this, the receivers of earlier
        // tests' services and screens would still get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Robolectric keeps one default binder, the last one set, so each service's bind intents
        // (none, or the player's START and PLAY actions) are mapped to it as well.
        for (Class<? extends Service> bound : new Class[]{AudioService.class, AudioCacheService.class}) {
            ComponentName name = new ComponentName(app, bound);
            IBinder binder = service(bound).onBind(new Intent(app, bound));
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            for (String action : new String[]{null, "com.bellaro.ApplaudeSounds.audio.action.START",
                    "com.bellaro.ApplaudeSounds.audio.action.PLAY"}) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action).setComponent(name), name, binder);
            }
        }
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create()).get());
    }

    /** Starts the launcher activity as a device's launcher does, then lets the app settle. */
    ActivityController<Audio624163> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio624163> controller = Robolectric.buildActivity(Audio624163.class, intent).setup();
        run();
        return controller;
    }

    /** Runs everything the app has queued: main looper, background tasks, started services. */
    @SuppressWarnings("unchecked")
    void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Runnable task = background.poll();
            if (task != null) {
                task.run();
                continue;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Robolectric lists bind intents among the started ones too. The cache service is
                // bound with an intent without action and never started with one: not a start.
                if (type == AudioCacheService.class && intent.getAction() == null) continue;
                Service service = service(type);
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
