package com.mivorio.dev455392.app803231;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

/**
 * Starts a screen as the launcher does, with the stand-in media server behind its tracks and the
 * services it starts or binds run by the host, and waits until its playlist shows.
 */
final class ScreenHost {
    /**
     * Started on the first launch and kept for every later test; the track-info test stops it and
     * starts it again on the same port.
     */
    private static MediaServer server;
    /**
     * One instance per service class name, as the system keeps one running service; emptied on
     * each launch.
     */
    private static final Map<String, Service> services = new HashMap<>();

    private ScreenHost() {
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen) throws IOException {
        if (server == null) {
            server = new MediaServer(new File("stubs/media"), 128);
            server.start(8765);
        }
        // a launch is a new process: no services yet, no receivers left from an earlier test's screen
        services.clear();
        LocalBroadcastManager old = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (old != null) {
            // an earlier screen's services may still send through it: reach none of its receivers
            ReflectionHelpers.<Map<?, ?>>getField(old, "mReceivers").clear();
            ReflectionHelpers.<Map<?, ?>>getField(old, "mActions").clear();
        }
        // With the field nulled, the new screen's getInstance builds a fresh manager, while
        // earlier holders keep the emptied one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        // the device's decoder: every source is a 10 s track, prepared 100 ms after prepareAsync
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Registered before the screen is built, so a bind made while it sets up finds the binder
        // of the same instance that started intents reach.
        for (Intent bind : new Intent[] {new Intent(app.getPackageName() + ".audio.action.START", null, app, AudioService.class),
                new Intent(app.getPackageName() + ".AudioCache.action.START", null, app, AudioCacheService.class)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    service(bind.getComponent()).onBind(bind));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        // Ready means the screen has set its playlist field and the list adapter holds at least
        // one row.
        idleUntil(() -> {
            RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
            return ReflectionHelpers.getField(controller.get(), "playlist") != null
                    && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        }, 10000);
        return controller;
    }

    /** The shown row of the screen's list with this title. */
    static View row(Activity screen, String title) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only laid-out children are searched; a row not on screen ends in the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Runs the main looper, and the services started meanwhile, until the condition holds. */
    static void idleUntil(BooleanSupplier condition, long ms) {
        Application app = RuntimeEnvironment.getApplication();
        // The deadline is wall-clock time, because worker threads finish in real time, not looper
        // time.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + ms + " ms");
            }
            // Started services are run before each looper step, each call with flags 0 and start
            // id 1.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                service(started.getComponent()).onStartCommand(started, 0, 1);
            }
            // Each round moves looper time 10 ms and sleeps 10 ms of real time, so the two clocks
            // advance at about the same rate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The running instance of a service the screen binds or starts. */
    static <S extends Service> S service(Class<S> cls) {
        return cls.cast(service(new ComponentName(RuntimeEnvironment.getApplication(), cls)));
    }

    /** The one running instance of a service class, as the system keeps it. */
    private static Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                // create() runs onCreate once; the instance is never destroyed here.
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }
}
