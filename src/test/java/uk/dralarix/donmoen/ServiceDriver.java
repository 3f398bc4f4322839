/*
 * Stands in for the system's service handling in Robolectric tests through static state that
 * install sets up and that settle, get and the bind hook then share: the controller map, the
 * recorded bind intents, the watched executor and the application. install must run first in each
 * test, because settle reads the application and executor it sets, and it clears what the previous
 * test left behind. Bindable services are created during install and kept. A started intent
 * reaches its service only when settle pops it from Robolectric's record, so a test checks the
 * effects of startService only after calling settle.
 */
package uk.dralarix.donmoen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the system's part under Robolectric, which records started and bound services without
 * running them: {@link #install} creates each bindable service of the manifest and hands its binder
 * to whoever binds it, whatever the intent's action, gives MediaPlayer media for any data source,
 * and runs AsyncTasks on an executor it watches; {@link #settle} then hands each started intent to
 * its service (an IntentService's onHandleIntent included) until the app's background work is done.
 */
public final class ServiceDriver {

    /** Duration MediaPlayer reports for any data source. */
    public static final int MEDIA_DURATION_MS = 600000;

    /**
     * One controller per service class, kept until the next install, so a service that is not an
     * IntentService is created once and then gets every later start command and the binder lookup
     * on that same instance; IntentServices never enter this map.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric records each bind as a start too: those intents are not started. */
    private static final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Set by install and read by settle, whose idle test counts this pool's running and queued
     * tasks.
     */
    private static ThreadPoolExecutor executor;
    private static Application application;
    /**
     * Incremented on each start command and never reset by install, so start ids keep rising
     * across the tests of one process.
     */
    private static int startId;

    private ServiceDriver() {
    }

    /**
     * Clearing and the two reflective hooks come before any service is created, so onCreate or
     * onBind code that binds or broadcasts already meets this test's hooks.
     */
    public static void install(Application app) {
        application = app;
        services.clear();
        bindIntents.clear();
        resetBroadcasts();
        bindByComponent();
        // With an unbounded LinkedBlockingQueue a ThreadPoolExecutor never grows past its core
        // size, so at most 2 AsyncTasks run at once and the rest wait in the queue that settle
        // inspects.
        executor = new ThreadPoolExecutor(2, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // AsyncTasks then run on this pool rather than Robolectric's own, which is what lets
        // settle see whether any are still running or queued.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The second argument is the preparation delay, so prepare completes at once with the
        // fixed duration for every source, real file or not.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        ServiceInfo[] declared;
        try {
            declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package means the test environment itself is broken, so this fails
            // install outright.
            throw new IllegalStateException(e);
        }
        for (ServiceInfo info : declared) {
            Class<?> serviceClass = classOf(info.name);
            // IntentServices are skipped here because start builds a fresh one for each intent;
            // classes that cannot be loaded are skipped too.
            if (serviceClass == null || IntentService.class.isAssignableFrom(serviceClass))
                continue;
            ComponentName component = new ComponentName(app, serviceClass);
            // Creating the service here also stores its controller, so the instance that hands out
            // the binder is the one later start commands and get reach.
            IBinder binder = service(serviceClass).get().onBind(new Intent().setComponent(component));
            // A null binder means the service does not accept binds, so nothing is registered for
            // its component.
            if (binder != null)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(component), component, binder);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> serviceClass) {
        // The instance is shared with binds and start commands, so a test sees the same state the
        // app does; a class not yet created is created here.
        return (T) service(serviceClass).get();
    }

    /**
     * Runs the main looper, the started services and the AsyncTasks until none of them has work
     * left, or until timeoutMs passes.
     */
    public static void settle(long timeoutMs) {
        // Wall-clock deadline, so a service that keeps posting work ends the loop at timeoutMs
        // instead of hanging; settle returns without failing and the assertions that follow judge
        // the state.
        long end = System.currentTimeMillis() + timeoutMs;
        // Counts consecutive passes that found nothing to do; with a 50 ms sleep per pass, the
        // loop ends only after about 150 ms of continuous idleness, which gives worker threads
        // time to post results.
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            // Idling first lets results that workers posted to the main thread run, since those
            // may start further services within this same pass.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(application).getNextStartedService();
            // Identity matches only the exact Intent objects that the bind hook saw, so an intent
            // that was merely bound is dropped instead of being started as well; removeIf also
            // removes it, so one bind cancels only one recorded start.
            if (started != null && bindIntents.removeIf(bound -> bound == started)) {
                quiet = 0;
            } else if (started != null) {
                start(started);
                quiet = 0;
            } else if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
                sleep();
            } else {
                quiet++;
                sleep();
            }
        }
    }

    public static void settle() {
        // Ten seconds by default.
        settle(10000);
    }

    private static void start(Intent intent) {
        // Only explicit intents can be handled here, since the component is read without a null
        // check.
        Class<?> serviceClass = classOf(intent.getComponent().getClassName());
        if (serviceClass == null)
            return;
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // Follows an IntentService's lifecycle for one intent on the calling thread: create,
            // handle, destroy, without onStartCommand or the service's own worker thread.
            ServiceController<? extends Service> controller = build(serviceClass).create();
            try {
                // getDeclaredMethod looks only at the class itself, so the concrete service class
                // must declare onHandleIntent; one that inherits it from a parent fails here with
                // an IllegalStateException.
                Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(controller.get(), intent);
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside onHandleIntent arrives wrapped as
                // InvocationTargetException and surfaces as an IllegalStateException, failing the
                // test; destroy is then skipped.
                throw new IllegalStateException(e);
            }
            controller.destroy();
        } else {
            // Start flags are 0 and each call gets the next id, so a service that stops itself by
            // id sees increasing ids like on a device.
            service(serviceClass).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static ServiceController<? extends Service> service(Class<?> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = build(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> build(Class<?> serviceClass) {
        return Robolectric.buildService((Class<? extends Service>) serviceClass);
    }

    /**
     * Robolectric hands a bind the binder set for an intent equal to the bound one, else the last
     * one set; a device hands the binder of the service the intent names. This makes Robolectric
     * look the binder up by the intent's component.
     */
    private static void bindByComponent() {
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            // Swaps in a map that Robolectric's bind lookup then uses; the replacement is made on
            // the shadow of the current instrumentation, which is why install repeats it for each
            // test.
            field.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new HashMap<Object, Object>() {
                // Mirrors every binding by component, while the underlying map still stores it
                // under its FilterComparison key so other reads behave as before.
                private final Map<ComponentName, Object> byComponent = new HashMap<>();

                @Override
                public Object put(Object key, Object value) {
                    // Intents without a component share the null key, so among those the last
                    // binding set wins.
                    byComponent.put(((Intent.FilterComparison) key).getIntent().getComponent(), value);
                    return super.put(key, value);
                }

                @Override
                public boolean containsKey(Object key) {
                    // Reports a binding for any intent naming a registered component, whatever its
                    // action, extras or data.
                    return byComponent.containsKey(((Intent.FilterComparison) key).getIntent().getComponent());
                }

                @Override
                public Object getOrDefault(Object key, Object fallback) {
                    Intent intent = ((Intent.FilterComparison) key).getIntent();
                    // Every bind lookup is recorded, even one that finds no binder, so settle can
                    // drop the start Robolectric records for that same bind.
                    bindIntents.add(intent);
                    Object data = byComponent.get(intent.getComponent());
                    return data != null ? data : fallback;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands receiver each local broadcast of these actions in the default category. */
    public static void onLocalBroadcast(Context context, final Consumer<Intent> receiver, String... actions) {
        // LocalBroadcastManager matches an intent's categories against the filter, so broadcasts
        // with no category or only the default one reach receiver. The receiver is never
        // unregistered: the next install drops it by resetting the manager, and for the same
        // reason a test must register only after its own install.
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    /** The support LocalBroadcastManager is a static: a test's receivers must not hear the next's. */
    private static void resetBroadcasts() {
        try {
            Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static makes the next getInstance build a fresh manager with no
            // receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A class the manifest names that this build does not have yet is left to the system. */
    private static Class<?> classOf(String name) {
        try {
            // Class.forName also runs the class's static initializers.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; later sleeps then return at once, so settle keeps
            // polling without pauses until it is quiet or its deadline passes.
            Thread.currentThread().interrupt();
        }
    }
}
