/*
 * Acts as the Android system for the tests. It launches a screen as the launcher would, starts
 * each service the app asks for, idles the main looper and fakes the device's media and local
 * broadcasts. launch and the tests wait through runUntil. Each pass of runUntil starts every
 * pending service intent through start, which keeps one instance per class and hands out
 * increasing start IDs. The pass then runs the main looper's queued work and polls the caller's
 * condition. The constructor clears the broadcast manager singleton, so each Host begins without
 * receivers from earlier tests.
 */
package com.draranix.djdamonvacationempero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric: starts each service that the app asks for (one
 * instance a class, as Android does), lets their workers run and idles the main looper.
 */
final class Host {
    /**
     * The Robolectric application that launches, service starts, fake media lookups and broadcast
     * receivers all share.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. A later start of the same class reuses the instance and calls only
     * onStartCommand, without a second onCreate.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Shared by all services of this Host. Pre-incremented, so the first start gets 1.
     */
    private int startId;

    /** A new process: the support library's broadcast manager starts without the receivers of an earlier test. */
    Host() {
        try {
            // Clearing the private static singleton makes the next getInstance build a new
            // manager. If the field is absent, the test fails with an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // The intent must name a component. An implicit intent gives a null component, and this
        // line throws.
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                // Runs onCreate once, only on the class's first start.
                service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        // Flags are 0. The service's return value is ignored.
        service.onStartCommand(intent, 0, ++startId);
        return (T) service;
    }

    /** Plays the system until the condition holds; fails after ten seconds. */
    void runUntil(BooleanSupplier condition) {
        // Wall-clock limit of 10000 ms from the first call.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Drains every startService intent recorded since the last pass, including ones that
            // services started in this loop issue themselves.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            // Runs whatever the app or its background threads have posted to the main thread so
            // far.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after both drains, so the condition sees their effects.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // The 10 ms pause gives background threads time to work between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the named screen as the launcher does, once its tracks are listed. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(String screen) throws ClassNotFoundException {
        // An intent like the launcher's. For example, screen "Audioplayer_1618540428_e5996c90b0"
        // becomes com.draranix.djdamonvacationempero.Audioplayer_1618540428_e5996c90b0.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Host.class.getPackage().getName() + "." + screen);
        // setup takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch)
                .setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // Waits until the list has items and at least one laid-out row, so tests can click rows.
        // The adapter must be set by the time this is first polled.
        runUntil(() -> tracks.getAdapter().getItemCount() > 0 && tracks.getChildCount() > 0);
        return (T) activity;
    }

    /** The device holds the tracks' audio, with tags in the files and none in the stream. */
    void holdTracks() {
        // The two arrays are read as parallel, index by index. track_types must be at least as
        // long as track_files.
        String[] files = app.getResources().getStringArray(R.array.track_files);
        String[] types = app.getResources().getStringArray(R.array.track_types);
        for (int i = 0; i < files.length; i++) {
            // Every track plays as lasting 180000 ms (three minutes) and prepares with a 0 ms
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(180000, 0));
            // Only entries typed "file" get tags. Any other type has no metadata to find.
            if (types[i].equals("file")) {
                ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Damon");
                ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Vacation");
                ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
                ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
            }
        }
    }

    /** Records each local broadcast with one of the actions. */
    List<Intent> listen(String... actions) {
        // Filled on the main thread as broadcasts are delivered, so callers read it after runUntil
        // or a looper idle.
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intent matching needs each of the intent's categories in the filter, so broadcasts that
        // carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered as long as this broadcast manager does. The next Host's
        // reset drops it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }
}
