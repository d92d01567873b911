/*
 * Does by hand what the system would do for a Robolectric-hosted app. It pulls started services
 * from the shadow application and runs them, with intent services on one worker thread per class.
 * It creates bound services and registers their binders, fires alarms, and starts a local DMServer
 * on loopback with the app pointed at it. The static fields startId, workers and running persist
 * across calls, so runStartedServices has to drain running, and each service class reuses its
 * worker.
 */
package com.htc.cs.dm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.htc.cs.dm.config.service.ConfigManagerBoundService;
import com.htc.cs.dm.controller.PrefsController;
import com.htc.cs.dm.test.TestManager;
import com.htc.cs.dm.test.service.TestManagerBoundService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dmserver.DMServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the system's part for the app hosted by Robolectric: runs the services the app starts,
 * hands the bound services' real binders to binds, fires alarms, and serves the DM server
 * stand-in on loopback.
 */
public final class AndroidHost {

    /**
     * Package name under which installWeatherApp installs the client app.
     */
    public static final String WEATHER = "com.example.weather";

    /**
     * Counter shared by all non-intent services, so each onStartCommand gets a larger id than the
     * one before.
     */
    private static int startId = 0;
    /**
     * One single-thread executor per IntentService class, created on first use and kept for the
     * rest of the run, so later starts of a service queue behind earlier ones.
     */
    private static final Map<Class<?>, ExecutorService> workers = new HashMap<Class<?>, ExecutorService>();
    /**
     * Futures of the submitted onHandleIntent calls; only runStartedServices clears them, once all
     * are done.
     */
    private static final List<Future<?>> running = new ArrayList<Future<?>>();

    private AndroidHost() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the DM server stand-in on a free port with a copy of its data file, and points the
     * app's base-URI preset at it.
     */
    public static DMServer startServer(Path dataCopy) throws Exception {
        // Works on a copy, so edits made through editData never change the checked-in file;
        // REPLACE_EXISTING lets the same target path be reused.
        Files.copy(Paths.get("stubs/dmserver/dm-server.json"), dataCopy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the server take a free port, and its base URI then carries the actual port.
        DMServer server = DMServer.start(0, dataCopy);
        Bundle prefs = new Bundle();
        prefs.putString(TestManager.RESULT_BUNDLE_KEY_PREFS_JSON, "{\"bootstrapBaseUri\":\"" + server.getBaseUri() + "\"}");
        PrefsController.get(app()).applyPrefsBundle(prefs);
        return server;
    }

    /**
     * Edits the stand-in's data file, as its operator does.
     */
    public static void editData(Path data, Consumer<ObjectNode> edit) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The file's root has to be a JSON object or the cast throws ClassCastException; the whole
        // tree is written back after the edit.
        ObjectNode root = (ObjectNode) mapper.readTree(data.toFile());
        edit.accept(root);
        mapper.writeValue(data.toFile(), root);
    }

    /**
     * Installs the client app of src/test/apps/weather, whose meta-data points at its
     * device-management xml.
     */
    public static void installWeatherApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        String packageName = WEATHER;
        info.packageName = packageName;
        info.versionCode = versionCode;
        // versionName is derived from the code, e.g. 3 gives "3.0".
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.htc.cs.dm", 0x7f020000);
        // An absolute path, so resolving it does not depend on the process's working directory.
        info.applicationInfo.sourceDir = Paths.get("target/weather.ap_").toAbsolutePath().toString();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        // Installing through the shadow package manager makes the package visible to the app's
        // package queries.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Sends a broadcast and lets the app handle it, services included.
     */
    public static void broadcast(Intent intent) throws Exception {
        app().sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper, so the pump is needed for
        // receivers, and any services they start, to run.
        runStartedServices();
    }

    /**
     * Delivers a broadcast to a manifest receiver whose filter matches on data (the package
     * scheme), which Robolectric's registration of manifest receivers leaves out.
     */
    public static void deliver(BroadcastReceiver receiver, Intent intent) throws Exception {
        // onReceive runs on the calling thread with the application as its context.
        receiver.onReceive(app(), intent);
        runStartedServices();
    }

    /**
     * Delivers pending broadcasts and runs every service start the app has made, until none is
     * left or running.
     */
    public static void runStartedServices() throws Exception {
        // Loops until every submitted intent handler has finished and no service start is queued,
        // because a handler may start more services or send broadcasts of its own.
        do {
            pump();
            // The short sleep lets the worker threads progress between pumps.
            Thread.sleep(5);
        } while (!running.stream().allMatch(Future::isDone) || shadowOf(app()).peekNextStartedService() != null);
        // get rethrows a failure in any handler as an ExecutionException, so a failing service
        // fails the test.
        for (Future<?> done : running) {
            done.get();
        }
        // Cleared only after every future has been checked, so the next call starts from an empty
        // list.
        running.clear();
    }

    /**
     * Delivers pending broadcasts and starts the services the app asked for. An intent service
     * handles its intents one after another on a worker thread of its own, as Android does.
     */
    private static void pump() throws Exception {
        // Idling first delivers queued broadcasts, whose receivers may add service starts.
        idleMain();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // The intent has to resolve to a declared service, or info is null and the next line
            // throws NullPointerException.
            ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
            Class<? extends Service> serviceClass = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            // A new service instance is built for each start, so onCreate runs every time.
            Service service = Robolectric.buildService(serviceClass, intent).create().get();
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is looked up on the concrete class and made
                // accessible; getDeclaredMethod finds it only if that class declares it itself.
                Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                // Copied to a local because the loop reassigns intent and the lambda needs an
                // effectively final value.
                Intent theIntent = intent;
                // Intents for the same class queue in order on one thread, while different intent
                // services run in parallel.
                running.add(workers.computeIfAbsent(serviceClass, c -> Executors.newSingleThreadExecutor())
                        .submit(() -> onHandleIntent.invoke(service, theIntent)));
            } else {
                // Plain services run on this thread, and each start gets the next startId, e.g. 1
                // and then 2.
                service.onStartCommand(intent, 0, ++startId);
            }
            // Idling again lets main-thread work the service posted run before the next start is
            // taken.
            idleMain();
        }
    }

    /**
     * Hands the real binders of the app's bound services to binds for them.
     */
    public static void bindServices() {
        // Registers the services' own binders, so later binds for these actions receive them.
        bind(ConfigManagerBoundService.class, "com.htc.cs.dm.intent.action.BIND_CORE_SERVICE");
        bind(TestManagerBoundService.class, "com.htc.cs.dm.intent.action.BIND_TESTV2_SERVICE");
    }

    private static void bind(Class<? extends Service> serviceClass, String action) {
        // The intent pairs the action with the explicit class, and the registration below matches
        // on it.
        Intent intent = new Intent(action).setClassName(app(), serviceClass.getName());
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        // onBind runs only once here; every later bind for an equal intent gets that same binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), service.onBind(intent));
    }

    /**
     * Fires the next alarm the app set, as the alarm manager does when its time comes.
     */
    public static ShadowAlarmManager.ScheduledAlarm fireNextAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The earliest scheduled alarm is fired, then the services it started are run; the alarm
        // is returned so a test can check its time or operation.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        runStartedServices();
        return alarm;
    }

    /**
     * Runs a call on a thread of its own, as a client or worker does, while the main looper and
     * the services the app starts keep running; returns its result.
     */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        // The call runs on a plain thread so it can block waiting for main-looper work, which the
        // loop below keeps pumping.
        new Thread(task).start();
        // The 60000 ms deadline bounds the wait; if the call is still running at that point, the 1
        // ms get throws TimeoutException.
        long deadline = System.currentTimeMillis() + 60000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            pump();
            Thread.sleep(5);
        }
        try {
            return task.get(1, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            // The cause is unwrapped so the test sees the call's own exception; an Error cause
            // stays wrapped in the ExecutionException.
            throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
    }

    public static void idleMain() {
        // Runs every task now due on the main looper, on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
