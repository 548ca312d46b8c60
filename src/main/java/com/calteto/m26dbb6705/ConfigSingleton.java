/*
 * Holds the app-wide playback state: one lazily created MediaPlayer for the configured stream URL,
 * the single-slot listeners that report its prepare, error and completion events, the settings
 * read from resources, and the sleep timer. setParentContext must be called before any settings
 * getter or startMedia, because they all read resources through that context. startMedia builds
 * the player once and prepares it asynchronously. stopMedia resets the player but keeps it for
 * reuse, while forceStop releases it. Each listener setter replaces the previous listener.
 */
package com.calteto.m26dbb6705;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * The one place that owns the stream player and its listeners, the station's settings
 * (res/values/settings.xml) and the sleep timer.
 */
public class ConfigSingleton
{
    /**
     * Cleared by resetInstance, after which getInstance builds a fresh object with no context,
     * player, listeners or timer.
     */
    private static ConfigSingleton instance;

    /* Whether the user wants the stream on; it stays true while a cut stream is reconnected. */
    public boolean isPlaying = false;

    /**
     * Null until setParentContext is called, so every settings getter and prepareStream throws
     * NullPointerException before then.
     */
    private Context context;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * Elapsed-realtime moment at which the current sleep timer ends; cancelling does not clear it,
     * so getCountDownRemains is meaningful only while a timer runs.
     */
    private long countDownEnd;

    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnPlayMediaListener
    {
        void onPlay();
    }

    public interface OnStopMediaListener
    {
        void onStop();
    }

    public interface OnConnectionErrorListener
    {
        void onError();
    }

    public interface OnAudioCutListener
    {
        void onCompletion();
    }

    public static synchronized ConfigSingleton getInstance()
    {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance()
    {
        instance = null;
    }

    public void setParentContext(Context context)
    {
        this.context = context;
    }

    public boolean getLive()
    {
        return context.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork()
    {
        return context.getString(R.string.artwork);
    }

    public String getLogoImage()
    {
        return context.getString(R.string.logo_image);
    }

    public String getApiUrl()
    {
        return context.getString(R.string.api_url);
    }

    public synchronized void startMedia()
    {
        // Set before preparing, so a click that reads getIsMusicPlaying during buffering already
        // sees that playback is wanted.
        isPlaying = true;
        // The player and its three listeners are created once; later calls reuse the same player
        // after prepareStream resets it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only when asynchronous preparation finishes, and the play
                    // listener is told only then.
                    mp.start();
                    if (onPlayMediaListener != null) onPlayMediaListener.onPlay();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    isPlaying = false;
                    if (onConnectionErrorListener != null) onConnectionErrorListener.onError();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // A live stream completes only when it is cut.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (onAudioCutListener != null) onAudioCutListener.onCompletion();
                }
            });
        }
        prepareStream();
    }

    /* Prepares the stream again on the same player; does nothing once forceStop released it. */
    public synchronized void reconnectMedia()
    {
        if (mediaPlayer != null) {
            prepareStream();
        }
    }

    private void prepareStream()
    {
        try {
            // reset puts the player back into the idle state that setDataSource requires, whether
            // it was playing, prepared or in error.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context.getString(R.string.stream_url));
            // Failures during preparation arrive later through the error listener, not as
            // exceptions here.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A data source the player cannot open fails here instead; isPlaying is cleared so the
            // button and receivers treat the stream as off.
            e.printStackTrace();
            isPlaying = false;
            if (onConnectionErrorListener != null) onConnectionErrorListener.onError();
        }
    }

    public synchronized void stopMedia()
    {
        // The player is reset but kept, so the next startMedia reuses it; the stop listener is
        // called even when no player exists yet.
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        if (onStopMediaListener != null) onStopMediaListener.onStop();
    }

    public synchronized void forceStop()
    {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public synchronized boolean getMediaPlayerPlaying()
    {
        // Reports the player's real state, which is false while buffering even though isPlaying is
        // already true.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean getIsMusicPlaying()
    {
        return isPlaying;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener)
    {
        onPlayMediaListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener)
    {
        onStopMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener)
    {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener)
    {
        onAudioCutListener = listener;
    }

    /**
     * Starts the sleep timer, replacing one that runs. When it runs out, playback stops as the
     * notification's Pause does.
     */
    public void setCountDownTimer(long millis, final Context context)
    {
        // Cancelling first ensures that only one timer can fire the pause.
        cancelCountDownTimer();
        // Example: millis 5400000 (1 h 30 min) puts the end 5400000 ms after now on the elapsed
        // clock, which keeps counting while the device sleeps.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before the pause is sent, so getCountDownTimer returns null once the
                // timer has fired.
                countDownTimer = null;
                context.startService(new Intent(context, PlayerService.class)
                        .setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer()
    {
        return countDownTimer;
    }

    public long getCountDownRemains()
    {
        // Example: a 60000 ms timer set 15000 ms ago returns 45000. The value goes negative once
        // the end has passed.
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer()
    {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
