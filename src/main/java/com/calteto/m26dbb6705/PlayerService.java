/*
 * Runs radio playback as a started service that owns the ongoing media notification and a media
 * session, and passes ConfigSingleton's playback events on to the UI as local broadcasts. onCreate
 * registers the network and phone-state receivers and prepares one shared
 * NotificationCompat.Builder; the get*Notification methods swap its actions to match the current
 * state. onStartCommand acts on the intent's action, and only INTENT_START goes foreground, starts
 * the poller thread and installs the play, stop, error and stream-cut listeners of
 * bindAudioEvents. While playing, the poller fetches "NowPlaying" every 5 seconds and writes
 * title, artist and artwork into the notification, with images served from a MemoryCache. Quitting
 * or removing the task stops the media, interrupts the poller and stops the service.
 */
package com.calteto.m26dbb6705;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service
{
    /**
     * The BROADCAST_* actions go out through LocalBroadcastManager, and BROADCAST_UPDATE follows
     * each now-playing refresh. INTENT_START, INTENT_PLAY, INTENT_PAUSE and INTENT_QUIT are
     * handled in onStartCommand. ACTION_MAIN, INTENT_HISTORY and INTENT_ALARM are set on intents
     * that open MainActivity.
     */
    public static final String
            BROADCAST_UPDATE = "com.calteto.m26dbb6705.player.broadcast.update",

    BROADCAST_AUDIO_PLAY = "com.calteto.m26dbb6705.player.broadcast.audio.play",
        BROADCAST_AUDIO_STOP = "com.calteto.m26dbb6705.player.broadcast.audio.stop",
        BROADCAST_AUDIO_BUFFERING = "com.calteto.m26dbb6705.player.broadcast.audio.buffering",

    INTENT_START =
            "com.calteto.m26dbb6705.player.intent.start",
        INTENT_PLAY =
                "com.calteto.m26dbb6705.player.intent.play",
        INTENT_PAUSE =
                "com.calteto.m26dbb6705.player.intent.pause",
        INTENT_QUIT =
                "com.calteto.m26dbb6705.player.intent.quit",
        ACTION_MAIN =
                "com.calteto.m26dbb6705.player.action.main",
        INTENT_HISTORY =
                "com.calteto.m26dbb6705.player.intent.history",
        INTENT_ALARM =
                "com.calteto.m26dbb6705.player.intent.alarm";

    /**
     * One id for startForeground, every notify and the cancel, so each update replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * Taken from ConfigSingleton.getInstance in onCreate; onTaskRemoved resets the singleton's
     * instance before ending the process.
     */
    private ConfigSingleton configSingleton;
    private NotificationManager notificationManager;
    /**
     * Its token is attached to the MediaStyle, and its playback state is set on buffering, play
     * and stop.
     */
    private MediaSessionCompat mSession;

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    /**
     * Keyed by image URL and filled only by getBitmapFromURL, so a repeated artwork or logo URL is
     * downloaded once.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * The current now-playing poller, or null before the first INTENT_START; it is replaced by
     * startUpdaterThread and interrupted on quit and task removal.
     */
    private Thread thread = null;

    private PendingIntent alarmIntent;

    /**
     * The single builder behind every notification this service posts; each state method changes
     * it in place, so title, artist and icon carry over between states.
     */
    private NotificationCompat.Builder builder;

    private PendingIntent historyIntent;

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started with intents, not bound.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Teardown when the app's task is swiped away: the media stops first and the notification
        // is cancelled before the service stops itself.
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if (thread!=null){
            thread.interrupt();
        }
        // The catch covers a receiver that is already unregistered, since onDestroy unregisters
        // the same two receivers again.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);

        }
        catch (Exception e){
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();

        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);

        // Ending the process also ends any poller or ReconnectThread looper still running in it.
        android.os.Process.killProcess(android.os.Process.myPid());


    }

    /**
     * Runs before any onStartCommand, so the builder, session and configSingleton that
     * onStartCommand uses are always set up first.
     */
    @Override
    public void onCreate()
    {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // These receivers are unregistered in onTaskRemoved and onDestroy.
        registerReceiver(networkStateReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();
        // Notification Setup
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(ACTION_MAIN);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                mainIntent, 0);
        // Routes the MediaStyle cancel button back into onStartCommand with INTENT_QUIT.
        Intent cancelIntent = new Intent(this, PlayerService.class);
        cancelIntent.setAction(INTENT_QUIT);
        PendingIntent quitIntent =
                PendingIntent.getService(this, 0, cancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm and history PendingIntents use request code 0, as the content intent does, but
        // stay distinct because their intent actions differ.
        Intent alarm = new Intent(this, MainActivity.class);
        alarm.setAction(INTENT_ALARM);
        alarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this,0,alarm,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent history = new Intent(this, MainActivity.class);
        history.setAction(INTENT_HISTORY);
        history.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this,0,history,PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        // Notification channels exist only from API 26 (O); the id "media_playback_channel" must
        // match the one passed to the builder below, and low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = "Playback Notification";
            NotificationChannel mChannel = new NotificationChannel("media_playback_channel", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        mSession=new MediaSessionCompat(this,"MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Create Notification Builder
        builder =
                new NotificationCompat.Builder( this, "media_playback_channel").setContentTitle("")
                        .setContentText("")
                        .setSmallIcon(R.drawable.ic_play_arrow_white_24dp).setContentIntent(contentIntent)
                        .setOngoing(true).setAutoCancel(false)
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setCancelButtonIntent(quitIntent).setShowCancelButton(true).setShowActionsInCompactView(0,1,2).setMediaSession(mSession.getSessionToken()))
                        .setContentInfo("Stopped").setShowWhen(false);

        super.onCreate();
    }

    /**
     * A quit stops the service through stopSelf; after onTaskRemoved the receivers are already
     * unregistered, and the catch lets that pass.
     */
    @Override
    public void onDestroy()
    {
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }



    /**
     * Stopped state: the middle action sends INTENT_PLAY to this service. Clearing mActions first
     * is needed because addAction appends; without it each state change would stack three more
     * buttons.
     */
    private synchronized NotificationCompat.Builder getPlayNotification()
    {
        Intent intent;
        PendingIntent pendingIntent;

        intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        pendingIntent = PendingIntent.getService(this, 0,intent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp,"Alarm",alarmIntent).addAction(R.drawable
                                .exomedia_ic_play_arrow_white, "Play", pendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent).setContentInfo("Stopped");

    }

    /**
     * Same actions as the stopped state, so Play stays available while connecting; only the
     * content info changes, to a bold "Buffering..." parsed with Html.fromHtml.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification()
    {
        Intent intent;
        PendingIntent pendingIntent;

        intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        pendingIntent = PendingIntent.getService(this, 0,intent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp,"Alarm",alarmIntent).addAction(R.drawable
                .exomedia_ic_play_arrow_white, "Play", pendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));

    }


    /**
     * Playing state: the middle action sends INTENT_PAUSE, and the content info reads "Now
     * Playing".
     */
    private synchronized NotificationCompat.Builder getPauseNotification()
    {
        Intent intent;
        PendingIntent pendingIntent;


        intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp,"Alarm",alarmIntent).addAction(R.drawable
                                .exomedia_ic_pause_white, "Pause", pendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent).setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself; its only caller, updateNowPlaying, holds the service lock, so it
     * cannot interleave with an action swap.
     */
    private NotificationCompat.Builder getUpdatedNotification(String songTitle, String songArtist, Bitmap image)
    {
        return builder.setContentTitle(songTitle).setContentText(songArtist).setLargeIcon(image);
    }

    /**
     * Called from the poller thread. The actions set by the last state method stay on the builder,
     * so only text and icon change.
     */
    private synchronized void updateNowPlaying(String songTitle, String songArtist, Bitmap image)
    {
        notificationManager.notify(NOTIFICATION_ID,
                getUpdatedNotification(songTitle, songArtist, image).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart can deliver a null intent, and the service keeps running without acting
        // on it.
        if (intent == null) return Service.START_STICKY;
        if (intent.getAction() == null) return Service.START_STICKY;

        configSingleton.setParentContext(getBaseContext());

        // Each action has its own check and at most one matches, so a single start request runs
        // one branch.
        if(intent.getAction().equals(INTENT_START))
        {
            startForeground(NOTIFICATION_ID, getPlayNotification().build());
            startUpdaterThread();
            bindAudioEvents();
        }
        // The buffering broadcast, session state and notification are sent before playback is
        // confirmed; the onPlay listener later replaces them with the playing state.
        if(intent.getAction().equals(INTENT_PLAY))
        {
            PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

            mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING,0,0).build()));

            configSingleton.startMedia();
            notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
        }

        if(intent.getAction().equals(INTENT_PAUSE))
        {
            // Only stops playback; the notification and broadcast updates come from the onStop
            // listener installed in bindAudioEvents.
            configSingleton.stopMedia();
        }
        if(intent.getAction().equals(INTENT_QUIT))
        {
            configSingleton.stopMedia();
            if (thread != null) {
                thread.interrupt();
            }
            // Removes the notification along with foreground status; stopSelf then leads to
            // onDestroy.
            stopForeground(true);
            stopSelf();
        }
        return Service.START_STICKY;
    }

    /**
     * All four listeners share one PlaybackState.Builder and report position 0 at speed 0, so the
     * session carries only a state, not progress.
     */
    private void bindAudioEvents()
    {
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener()
        {
            @Override
            public void onStop() {
                // Shows Play again, and stopForeground(false) keeps the notification on screen
                // while letting it be swiped away.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                //Make notification dismissible again
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        BROADCAST_AUDIO_STOP));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState
                        (PlaybackState.STATE_STOPPED,0,0).build()));
            }
        });
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                // Switches the middle action to Pause and tells the UI and the media session that
                // audio is playing.
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(
                        BROADCAST_AUDIO_PLAY));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState
                        (PlaybackState.STATE_PLAYING,0,0).build()));
            }
        });
        configSingleton.setOnConnectionErrorListener(
                new ConfigSingleton.OnConnectionErrorListener()
                {
                    @Override
                    public void onError()
                    {
                        // Resets only the notification; no broadcast or session state is sent on a
                        // connection error.
                        notificationManager.notify(NOTIFICATION_ID,
                                getPlayNotification().build());
                        //Make notification dismissable again
                        stopForeground(false);
                    }
                });
        configSingleton.setOnAudioCutListener
                (new ConfigSingleton.OnAudioCutListener()
                {
                    @Override
                    public void onCompletion()
                    {
                        // The UI shows buffering while ReconnectThread retries the stream on its
                        // own thread.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                        // Try to reconnect the stream
                        new ReconnectThread(configSingleton).start();
                    }
                });
    }

    /**
     * The earlier poller is interrupted and quits its looper at its next tick; the new one runs
     * its own Looper so a Handler can repeat the fetch every 5000 ms, with the first run 5 s after
     * start.
     */
    private void startUpdaterThread()
    {
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread()
        {
            @Override
            public void run() {
                // A Handler created on a plain thread needs a Looper prepared on that thread
                // first.
                Looper.prepare();

                final Handler h = new Handler();

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // An interrupted poller ends its loop instead of notifying again.
                        if (isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        // The network fetch runs on this poller thread, keeping it off the main
                        // thread.
                        if (configSingleton.isPlaying) {
                            // Download json file
                            JSONObject response = APIManager.getDataFromServer("NowPlaying");
                            if (response != null) {
                                try {
                                    JSONObject currentTrack = response.getJSONObject(
                                            "current_track");
                                    // Titles in the form "Artist - Title" are split into
                                    // artist and title, otherwise the whole title is used.
                                    String songArtist = "";
                                    String songTitle = "";
                                    // Example: "Artist - Song" gives artist "Artist" and title
                                    // "Song"; "A - B - C" keeps only A and B; "Artist - " splits
                                    // to one part, so "Artist" becomes the title; a title of
                                    // exactly " - " splits to no parts and leaves both empty.
                                    if (!currentTrack.getString("title").contains(" - ")) {
                                        songTitle =
                                                currentTrack.getString("title");
                                    } else {
                                        String[] title = currentTrack.getString(
                                                "title").split(" - ");

                                        if (title.length==0)
                                        {
                                            songTitle = ""; songArtist = "";
                                        }
                                        else if (title.length==1)
                                        {
                                            songTitle = title[0];
                                        }
                                        else
                                        {
                                            songArtist = title[0]; songTitle = title[1];
                                        }
                                    }

                                    // Track artwork is used only when the stream is live and an
                                    // artwork setting is present and not "none"; in every other
                                    // case the station logo is shown.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none"))
                                    {
                                        updateNowPlaying(songTitle, songArtist,
                                                getBitmapFromURL(currentTrack.getString(
                                                        "artwork_url_large")));
                                    } else {
                                        //Update image to show the station logo image.
                                        updateNowPlaying(songTitle, songArtist, getBitmapFromURL(
                                                configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    // A response without "current_track" or "title" skips the
                                    // update for this tick, and the loop still reschedules below.
                                    e.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            //Update image to show the station logo image.

                            updateNowPlaying("","",getBitmapFromURL(
                                    configSingleton.getLogoImage()));

                        }
                        //Iterate
                        if(!thread.isInterrupted())
                        {
                            // The Runnable reposts itself, giving a fixed 5 s gap between the end
                            // of one tick and the start of the next.
                            h.postDelayed(this, 5000);
                        }

                    }
                };
                h.postDelayed(r, 5000);
                // Blocks this thread, serving the posted Runnable, until the Runnable calls quit.
                Looper.loop();
            }

        };
        thread.start();
    }

    /**
     * Returns the cached bitmap when one exists, otherwise downloads and decodes it and caches the
     * result. Runs on the poller thread; any IOException, including a malformed URL, yields null,
     * and setLargeIcon then receives null.
     */
    private Bitmap getBitmapFromURL(String path) {
        Bitmap bitmap = null;
        try {
            bitmap = cache.get(path);

            if (bitmap != null)
            {
                return bitmap;
            }

            URL url = new URL(path);
            HttpURLConnection connection;
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            cache.put(path, bitmap);

            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
