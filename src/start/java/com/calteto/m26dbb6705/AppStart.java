/*
 * Drives a single run of the whole app. Between steps, Host advances the simulated clock, idles
 * every looper and delivers started service intents, so the activity, PlayerService and its
 * notification behave as they would on a device. The screen is captured by drawing the decor view
 * into a bitmap once all work has settled. Notifications are read from Robolectric's
 * NotificationManager shadow.
 */
package com.calteto.m26dbb6705;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in Robolectric, its host here (start.sh runs it with the stand-in station).
 * It launches MainActivity with the launcher's intent, or with -Dstart.action, clicks the views
 * named in -Dstart.click (ids, comma-separated), lets the app run -Dstart.seconds (8), writes the
 * screen to -Dstart.png (screen.png) and prints the notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // Every data source gets the day-long live stream, so the player does not complete during
        // the run.
        Host host = new Host(Host.LIVE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty or unset start.action keeps the launcher intent.
        if (!System.getProperty("start.action", "").isEmpty()) {
            launch = new Intent(System.getProperty("start.action"));
        }
        // setup takes the activity through create, start and resume, which sends INTENT_START; the
        // host.run that follows delivers it.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        host.run(1000);
        for (String id : System.getProperty("start.click", "").split(",")) {
            if (id.isEmpty()) continue;
            // Ids are resolved by name at run time. The message also says "no such view" when
            // performClick returns false because the view has no click listener.
            View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            System.out.println("click " + id + (view != null && view.performClick() ? "" : ": no such view"));
            host.run(1000);
        }
        // Example: the default of 8 seconds becomes 8000 ms, advanced in 100 ms steps.
        host.run(Long.parseLong(System.getProperty("start.seconds", "8")) * 1000);
        // Threads without a looper (the history fetch, the picture loads) run on the real clock.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            // Each pass gives real threads 50 ms and then drains what they posted; 20 passes allow
            // about one second.
            host.run(0);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup has already given it.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String png = System.getProperty("start.png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : n.actions) {
                System.out.println("  action: " + action.title);
            }
        }
    }
}
