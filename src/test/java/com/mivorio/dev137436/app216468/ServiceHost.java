package com.mivorio.dev137436.app216468;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts as the system would: one instance a class, each started
 * intent handed to onStartCommand, an IntentService destroyed once its worker has handled its last
 * intent, and broadcasts delivered on the main looper.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastIds = new HashMap<>();
    int lastStartId;

    /** Starts a service as startService does and runs all that follows. */
    void start(Intent intent) {
        app.startService(intent);
        settle();
    }

    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /** Hands the next started intent to its service, creating the service when it is not running. */
    Service deliverNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            lastIds.put(type, ++lastStartId);
            controller.withIntent(intent).startCommand(0, lastStartId);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys a running service, as the system does when it stops. */
    void stop(Class<? extends Service> type) {
        running.remove(type).destroy();
    }

    private boolean busy() {
        boolean busy = false;
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            Service service = entry.getValue().get();
            if (service instanceof IntentService) {
                if (shadowOf(service).getStopSelfId() == lastIds.get(entry.getKey())) {
                    entry.getValue().destroy();
                    it.remove();
                } else {
                    busy = true;
                }
            }
        }
        return busy;
    }

    /** Runs started services and broadcasts until done holds, for ten seconds at the most. */
    void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Read before the idle, so that what led to it is delivered below.
            boolean finished = done.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (deliverNext() != null) {
                continue;
            }
            if (finished) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs all that was started until every IntentService is done. */
    void settle() {
        await(() -> !busy());
    }

    /** The broadcasts sent so far with this action. */
    List<Intent> broadcasts(String action) {
        while (true) {
            try {
                List<Intent> found = new ArrayList<>();
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if (action.equals(intent.getAction())) {
                        found.add(intent);
                    }
                }
                return found;
            } catch (ConcurrentModificationException e) {
                // a worker sent one meanwhile: read the list again
            }
        }
    }
}
