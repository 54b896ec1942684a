package com.Fendetix.familydevlive2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part for the app's services, which Robolectric leaves out: builds each
 * started service once and hands it the intents started for it, answers binds to the services
 * made bindable (started intents to those must have an action), and destroys a service that
 * stopped itself once it has nothing left to do.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    private int startId;

    ServiceHost() {
        // A fresh broadcast manager, so no receiver of an earlier test's components hears this one.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Background deletes run at once; their results still arrive on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Creates the service, and makes every bind connect to it as it would on a device.
     */
    <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        bindable.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /**
     * The running instance of the service, created when there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /**
     * Destroys the service, as the system does when nothing keeps it.
     */
    void stop(Class<? extends Service> type) {
        services.remove(type).destroy();
    }

    /**
     * Hands each started intent to its service's onStartCommand, running no looper.
     */
    boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            delivered = true;
            // Robolectric records each bind as a start too; the app's bound service is only ever
            // started with an action.
            if (intent.getAction() == null && bindable.contains(intent.getComponent().getClassName()))
                continue;
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service(type.asSubclass(Service.class));
            lastStartIds.put(type, ++startId);
            services.get(type).withIntent(intent).startCommand(0, startId);
        }
        return delivered;
    }

    /**
     * Delivers started intents and runs every looper until nothing is left to do.
     */
    void run() {
        for (int round = 0; round < 1000; round++) {
            boolean busy = deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it =
                 services.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
                int stopId = shadowOf(entry.getValue().get()).getStopSelfId();
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()
                        && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()))) {
                    entry.getValue().destroy();
                    it.remove();
                    busy = true;
                }
            }
            if (!busy)
                return;
        }
        throw new AssertionError("services still busy");
    }
}
