/*
 * Simulates the system around the app for Robolectric runs. The constructor fixes what every media
 * data source reports. deliver passes each service intent the app started to one PlayerService,
 * created on first use. run advances the main looper's clock in 100 ms steps, idling every other
 * looper and delivering service intents after each step. ShadowMediaPlayer's provider is set
 * through a static method, so the most recently constructed Host decides what all players see.
 */
package com.calteto.m26dbb6705;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * Robolectric as the app's host, for the start and the tests alike: it hands each service intent
 * that the app starts to PlayerService as Android would, tells the media player (Robolectric's
 * ShadowMediaPlayer, which plays no sound) that the stream is playable, and moves the clock.
 */
public class Host
{
    /* A live stream: it plays for a day unless a test gives another. */
    public static final MediaInfo LIVE = new MediaInfo(24 * 3600 * 1000, 500);

    public ServiceController<PlayerService> service;
    /**
     * Increases with each delivery, giving every startCommand a distinct start id as the system
     * would.
     */
    private int startId = 0;

    public Host(final MediaInfo stream)
    {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> stream);
    }

    /* Hands each service intent that the app started to PlayerService, creating it first. */
    public void deliver()
    {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                // Created once and reused, so later intents reach the same instance, as repeated
                // startService calls would.
                service = Robolectric.buildService(PlayerService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /* Lets the app run for millis: the clock, the main looper, the app's own loopers and services. */
    public void run(long millis) throws InterruptedException
    {
        // Example: run(250) loops at t = 0, 100 and 200, idling for 0, 100 and 100 ms, so 200 ms
        // pass; run(0) drains pending work once without moving the clock.
        for (long t = 0; t <= millis; t += 100) {
            shadowOf(getMainLooper()).idleFor(t == 0 ? 0 : 100, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (NullPointerException | IllegalStateException notLooping) {
                    // a thread that has prepared its looper and not yet started it, or has quit it
                }
            }
            // One millisecond of real time lets background threads post their results before the
            // main looper is drained again.
            Thread.sleep(1);
            shadowOf(getMainLooper()).idle();
            // Delivering last means intents sent during this step are handled before the clock
            // moves again.
            deliver();
        }
    }
}
