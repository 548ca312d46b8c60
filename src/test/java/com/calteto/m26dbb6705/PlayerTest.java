/*
 * Integration tests that run MainActivity and PlayerService together, with Host delivering service
 * intents and moving the clock, and a small HTTP server on the settings' API address serving
 * NowPlaying, History and PNG images. Each test resets ConfigSingleton and then checks what a user
 * sees: the play button's label, the notification's action titles and text, the fragment in the
 * container, and the song list. Timed cases such as reconnection and the sleep timer use simulated
 * milliseconds through host.run. Network fetches and image loads run on real threads, so the tests
 * wait for them in short loops.
 */
package com.calteto.m26dbb6705;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The app as its start joins it: MainActivity, PlayerService and the screens, with Robolectric as
 * the host and a station of the test's own on the settings' address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest
{
    private HttpServer station;
    /**
     * nowPlayingPoll expects this title text to appear as title Title and text Artist in the
     * notification.
     */
    private String nowPlaying = "{\"current_track\": {\"title\": \"Artist - Title - Live\", \"artwork_url_large\": \"\"}}";
    /**
     * While this is null, the server answers History with 404.
     */
    private String history;
    /**
     * Served for any path ending in .png; setUp reads it from a drawable.
     */
    private byte[] picture;

    /**
     * Initialized with each test instance, so every test starts with the live stream unless it
     * builds another Host.
     */
    private Host host = new Host(Host.LIVE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // Reset so each test gets a fresh player, listeners and sleep timer instead of the
        // previous test's.
        ConfigSingleton.resetInstance();
        picture = Files.readAllBytes(Paths.get("src/main/res/drawable/exomedia_ic_pause_white.png"));
        URI api = URI.create(apiUrl());
        // Bound to the host and port of api_url, so the app's requests reach this server with its
        // settings unchanged.
        station = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        station.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths are matched by suffix; any other path gets 404.
            byte[] body = path.endsWith("NowPlaying") ? nowPlaying.getBytes()
                    : path.endsWith("History") && history != null ? history.getBytes()
                    : path.endsWith(".png") ? picture : null;
            // A length of -1 tells the server there is no response body, which suits the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
    }

    @After
    public void tearDown()
    {
        // stop(0) closes the server without waiting for open exchanges.
        station.stop(0);
    }

    private static String apiUrl()
    {
        return RuntimeEnvironment.getApplication().getString(R.string.api_url);
    }

    private void launch(Intent intent) throws Exception
    {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Delivers INTENT_START and settles the main looper without moving the clock.
        host.run(0);
    }

    private void launchAndPlay() throws Exception
    {
        launch(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.playButton).performClick();
        // The live stream's 500 ms preparation delay has passed after 600 ms, so the stream is
        // playing when this returns.
        host.run(600);
    }

    private Notification notification()
    {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1337);
    }

    private String actions()
    {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            // Joins the titles with a comma and a space, e.g. "Alarm, Play, Song History".
            titles.append(titles.length() > 0 ? ", " : "").append(action.title);
        }
        return titles.toString();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchStartsTheServiceInTheForeground() throws Exception
    {
        // Built without launch() so the pending INTENT_START can be checked before Host delivers
        // it.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        assertEquals(PlayerService.INTENT_START,
                shadowOf(activity.getApplication()).peekNextStartedService().getAction());
        host.run(0);
        // The posted notification and the last foreground notification must be the same one,
        // showing that the service runs in the foreground.
        assertEquals(notification(), shadowOf(host.service.get()).getLastForegroundNotification());
        assertEquals("Alarm, Play, Song History", actions());
        assertEquals("Play", text(R.id.playButton));
    }

    @Test
    public void notificationIntentsOpenTheirScreens() throws Exception
    {
        // Launching with ALARM checks the route taken from onCreate; the later intents go through
        // onNewIntent.
        launch(new Intent(PlayerService.INTENT_ALARM));
        assertTrue(container() instanceof SleepFragment);
        controller.newIntent(new Intent(PlayerService.INTENT_HISTORY));
        host.run(0);
        assertTrue(container() instanceof SongHistoryContentFragment);
        controller.newIntent(new Intent(PlayerService.ACTION_MAIN));
        host.run(0);
        assertNull(container());
    }

    private Object container()
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void playControlFollowsTheBroadcasts() throws Exception
    {
        launch(new Intent(Intent.ACTION_MAIN));
        String[] broadcasts = {PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY, PlayerService.BROADCAST_AUDIO_STOP};
        String[] labels = {"Buffering...", "Pause", "Play"};
        // Buffering comes first, so each label differs from the one before it and every broadcast
        // has a visible effect.
        for (int i = 0; i < 3; i++) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(broadcasts[i]));
            host.run(0);
            assertEquals(labels[i], text(R.id.playButton));
        }
    }

    @Test
    public void playPauseAndQuit() throws Exception
    {
        launch(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.playButton).performClick();
        host.run(0);
        // Before the 500 ms preparation delay ends, the button shows buffering and the player has
        // not started.
        assertEquals("Buffering...", text(R.id.playButton));
        host.run(600);
        assertEquals("Alarm, Pause, Song History", actions());
        assertEquals("Now Playing", notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Pause", text(R.id.playButton));
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        activity.findViewById(R.id.playButton).performClick();
        host.run(0);
        assertEquals("Alarm, Play, Song History", actions());
        assertEquals("Play", text(R.id.playButton));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // The second check, 10 s later, shows that no later update posts the notification again
        // after quitting.
        activity.startService(new Intent(activity, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        host.run(0);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertNull(notification());
        host.run(10000);
        assertNull(notification());
    }

    @Test
    public void swipingTheTaskAwayRemovesTheNotificationAndResetsTheSingleton() throws Exception
    {
        launchAndPlay();
        ConfigSingleton before = ConfigSingleton.getInstance();
        // Called directly with a null intent, as when the task is swiped away.
        host.service.get().onTaskRemoved(null);
        assertNull(notification());
        assertFalse(before.getMediaPlayerPlaying());
        // A different instance shows that resetInstance ran and getInstance built a new singleton.
        assertNotSame(before, ConfigSingleton.getInstance());
    }

    @Test
    public void playerErrorBringsPlayBack() throws Exception
    {
        MediaInfo failing = new MediaInfo(24 * 3600 * 1000, 500);
        // The error is scheduled 1000 ms into playback, about 1500 ms after the click; run(1100),
        // starting near 600 ms, passes that point.
        failing.scheduleErrorAtOffset(1000, 1, 0);
        // A new Host replaces the static provider before launch, so the player is built against
        // the failing stream.
        host = new Host(failing);
        launchAndPlay();
        assertEquals("Alarm, Pause, Song History", actions());
        host.run(1100);
        assertEquals("Alarm, Play, Song History", actions());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void cutStreamReconnects() throws Exception
    {
        cutStreamAfterTwoSeconds(Host.LIVE);
        // The stream is cut about 2500 ms after the click (500 ms preparation plus 2000 ms of
        // play); this run leaves time for a reconnect to prepare and play.
        host.run(5600);
        assertEquals("Pause", text(R.id.playButton));
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        host.run(5000);
        // No ReconnectThread may stay alive once the stream plays again.
        assertFalse(reconnecting());
    }

    @Test
    public void cutStreamStopsAfterFiveFailedTries() throws Exception
    {
        // A negative preparation delay leaves every reconnect preparing without end, so each try
        // fails.
        cutStreamAfterTwoSeconds(new MediaInfo(24 * 3600 * 1000, -1));
        host.run(25000);
        // At 25 s the tries are still under way and the button still shows buffering; after 5100
        // ms more it falls back to Play.
        assertEquals("Buffering...", text(R.id.playButton));
        host.run(5100);
        assertEquals("Play", text(R.id.playButton));
        assertEquals("Alarm, Play, Song History", actions());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertFalse(reconnecting());
    }

    /* Whether a ReconnectThread still runs once retrying has ended. */
    private static boolean reconnecting() throws InterruptedException
    {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // join waits up to a second for a thread that is finishing, so only a thread still
            // alive afterwards counts.
            if (thread instanceof ReconnectThread) thread.join(1000);
            if (thread instanceof ReconnectThread && thread.isAlive()) return true;
        }
        return false;
    }

    /* The first connection plays two seconds and is cut; each reconnect gets the given stream. */
    private void cutStreamAfterTwoSeconds(final MediaInfo reconnected) throws Exception
    {
        final AtomicInteger connections = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
                connections.getAndIncrement() == 0 ? new MediaInfo(2000, 500) : reconnected);
        launchAndPlay();
        host.run(2100);
        // After completion the player has stopped, but the button shows buffering while a
        // reconnect is pending.
        assertEquals("Buffering...", text(R.id.playButton));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void sleepTimer() throws Exception
    {
        launchAndPlay();
        activity.findViewById(R.id.sleepButton).performClick();
        host.run(0);
        ((NumberPicker) activity.findViewById(R.id.hourPicker)).setValue(1);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(30);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        host.run(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is read through the appcompat alert layout's id.
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // 1 h 30 min: the first tick waits for the dialog's first frame (15 ms in Robolectric).
        assertEquals("01:29:59", text(R.id.sleepTimerView));

        // Example: ten minutes later, 5400000 - 600000 = 4800000 ms remain, which the display
        // shows as 01:19:59.
        host.run(600000);
        // Opening the history first makes the sleep click create a new SleepFragment, which reads
        // the running timer.
        activity.findViewById(R.id.historyButton).performClick();
        activity.findViewById(R.id.sleepButton).performClick();
        host.run(0);
        assertEquals("01:19:59", text(R.id.sleepTimerView));
        assertEquals("Stop", text(R.id.sleepTimerBtn));

        // With a timer running, the button reads Stop, and clicking it cancels the timer.
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Start", text(R.id.sleepTimerBtn));

        ((NumberPicker) activity.findViewById(R.id.hourPicker)).setValue(0);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        // Example: with a 1-minute timer, playback is still on at 59000 ms; 1100 ms more passes
        // the 60000 ms end, and the pause arrives through PlayerService.
        host.run(59000);
        assertEquals("Pause", text(R.id.playButton));
        host.run(1100);
        assertEquals("Play", text(R.id.playButton));
        assertEquals("Alarm, Play, Song History", actions());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void nowPlayingPoll() throws Exception
    {
        final AtomicInteger updates = new AtomicInteger();
        launchAndPlay();
        // Registered after playback has started, so only updates from the poll are counted.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter(PlayerService.BROADCAST_UPDATE));
        // Within 5 s exactly one update arrives, and "Artist - Title - Live" is shown as title
        // Title and text Artist.
        host.run(5000);
        assertEquals("Title", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, updates.get());

        activity.findViewById(R.id.playButton).performClick();
        host.run(5000);
        // After pausing, the title is cleared and no further update is broadcast, so the poll
        // stops with playback.
        assertEquals("", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, updates.get());
    }

    @Test
    public void songHistory() throws Exception
    {
        // The first track has no separator and no artwork; the second splits into three parts and
        // links to a PNG on this server.
        String tracks = "{\"title\": \"Alone\", \"artwork_url\": \"\"},"
                + " {\"title\": \"A - B - C\", \"artwork_url\": \"" + apiUrl() + "b.png\"}";
        history = "{\"tracks\": [" + tracks + "]}";
        launch(new Intent(PlayerService.INTENT_HISTORY));
        ListView list = (ListView) activity.findViewById(R.id.lvMain);
        // Up to 100 steps of 100 ms while the history fetch runs on a real thread.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            host.run(100);
        }
        // Example: "Alone" fills only the title, while "A - B - C" gives title B and artist A, and
        // its third part is not shown.
        assertEquals("Alone|", row(list, 0));
        assertEquals("B|A", row(list, 1));
        // Waits until the downloaded picture replaces the second row's placeholder; the first row,
        // with no artwork URL, keeps the grey placeholder.
        for (int i = 0; i < 100 && pixel(list, 1) != Color.rgb(220, 90, 30); i++) {
            host.run(100);
        }
        assertEquals(Color.rgb(220, 90, 30), pixel(list, 1));
        assertEquals(Color.rgb(150, 150, 150), pixel(list, 0));

        // With history null the server answers 404, and the list keeps its two rows after resume
        // fetches again.
        history = null;
        controller.pause().resume();
        host.run(1000);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("B|A", row(list, 1));

        // A track more; the list is laid out again after the fetch and before its refresh runs.
        history = "{\"tracks\": [{\"title\": \"New\", \"artwork_url\": \"\"}, " + tracks + "]}";
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        // Ends when the adapter reports three items or the fetch thread has posted to the main
        // looper, whichever comes first, with a 5 s cap.
        for (int i = 0; i < 500 && list.getAdapter().getCount() != 3 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Changing the bounds by one pixel makes this a new layout rather than a repeat of the
        // current one.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
        host.run(1000);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("New|", row(list, 0));
        assertEquals("B|A", row(list, 2));
    }

    private static String row(ListView list, int position)
    {
        return ((TextView) list.getChildAt(position).findViewById(R.id.songTitle)).getText() + "|"
                + ((TextView) list.getChildAt(position).findViewById(R.id.songArtist)).getText();
    }

    private static int pixel(ListView list, int position)
    {
        ImageView image = (ImageView) list.getChildAt(position).findViewById(R.id.songImage);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre pixel tells the placeholder and the loaded picture apart.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void ringingPhoneStopsPlayback() throws Exception
    {
        launchAndPlay();
        // IDLE must leave playback on and RINGING must stop it; the action titles show which
        // happened.
        String[] states = {TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING};
        String[] expected = {"Alarm, Pause, Song History", "Alarm, Play, Song History"};
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, states[i]));
            host.run(0);
            assertEquals(expected[i], actions());
        }
    }

    @Test
    public void lostConnectivityStopsPlayback() throws Exception
    {
        launchAndPlay();
        // A false extra keeps playback on; only true stops it.
        boolean[] noConnectivity = {false, true};
        String[] expected = {"Alarm, Pause, Song History", "Alarm, Play, Song History"};
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity[i]));
            host.run(0);
            assertEquals(expected[i], actions());
        }
    }
}
