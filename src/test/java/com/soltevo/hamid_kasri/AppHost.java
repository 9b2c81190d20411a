/*
 * Test harness for the screen tests. The constructor fixes the media player's answer and
 * pre-registers a binder for each bindable intent. service makes one instance per class on demand
 * and reuses it. run drains the started-service queue, await repeats run until a condition holds,
 * and shutdown destroys whatever run and bindable created. Make one per test and call shutdown in
 * finally.
 */
package com.soltevo.hamid_kasri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The system's part of running the app under Robolectric, which records started services and
 * binds nothing by itself: this host hands the bound services their binders, runs each started
 * service intent (an IntentService's on the calling thread, as its worker would), and stands in
 * for the device's media player with a 60 s track for every source.
 */
final class AppHost {

    /**
     * The Robolectric application of the running test; every intent and shadow here goes through
     * it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so a started intent and a bind reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents registered for binding, which run skips when Robolectric reports them as starts.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * The start id given to onStartCommand, counting up from 1.
     */
    private int startId;

    AppHost() {
        // Every data source reports a 60000 ms duration and a 10 ms preparation delay, so playback
        // tests need no real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // The cache service first: the player binds it as it is created.
        bindable(new Intent(app, AudioCacheService.class));
        // The cache service answers both its plain class intent and its START action, so either
        // form a client binds with gets the same binder.
        bindable(new Intent("com.example.player.AudioCache.action.START").setClass(app, AudioCacheService.class));
        bindable(new Intent("com.soltevo.hamid_kasri.audio.action.START").setClass(app, AudioService.class));
    }

    private void bindable(Intent intent) {
        // Kept by filter equality (action, data, type, class, categories) and not by extras, so a
        // bind carrying extras still matches.
        bindIntents.add(new Intent.FilterComparison(intent));
        Class<? extends Service> type = serviceClass(intent);
        // Creating the service here runs its onCreate at once. onBind's result is what every later
        // bindService with an equal intent receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service(type).onBind(intent));
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The intent has to name an explicit component, since the class is looked up by that
            // name.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // A missing class is a test setup error, so it fails as an assertion.
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            // create() runs onCreate once. Later lookups return the same object until shutdown, or
            // until a finished IntentService is removed in run.
            service = Robolectric.buildService(type).create();
            services.put(type, service);
        }
        return type.cast(service.get());
    }

    /** Ends the services, whose receivers would otherwise outlive the test in the shared broadcast manager. */
    void shutdown() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Cleared so that a later service() call builds fresh instances.
        services.clear();
    }

    /** Runs the started service intents, and those they start in turn, until none is left. */
    void run() {
        Intent intent;
        while (true) {
            // Idling first lets main-thread work queued by earlier starts run before the queue is
            // read, including broadcasts that start further services.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue; // Robolectric lists a bind among the starts
            }
            try {
                Class<? extends Service> type = serviceClass(intent);
                Service service = service(type);
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so it is reached through reflection with
                    // setAccessible.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                    // An IntentService stops once its queue is done.
                    services.remove(type).destroy();
                } else {
                    // Other services get each start with a new, increasing id, as the system would
                    // give them.
                    service.onStartCommand(intent, 0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside onHandleIntent arrives as InvocationTargetException,
                // a ReflectiveOperationException, so it fails the test here.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs services, background tasks and the main looper until the condition holds. */
    void await(BooleanSupplier condition) {
        // A wall-clock deadline of 20 s, so real background threads get time to finish.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            run();
            // Checked after each run, so a condition that already holds returns without sleeping.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            SystemClock.sleep(20);
        }
    }
}
