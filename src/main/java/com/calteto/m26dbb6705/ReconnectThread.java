/*
 * Retries a dropped stream on its own looper thread: 5 s after start and then every 5 s it calls
 * reconnectMedia, up to five times, and ends as soon as the player reports playing. If the player
 * still isn't playing on the tick after the fifth try, it stops the media and forces a stop.
 */
package com.calteto.m26dbb6705;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread
{
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config)
    {
        this.config = config;
    }

    @Override
    public void run()
    {
        Looper.prepare();

        // A one-element array lets the anonymous Runnable change a counter captured from run();
        // its values run 0 to 5.
        final int timesTried[] = {0};

        final Handler h = new Handler();

        Runnable r = new Runnable() {
            @Override
            public void run() {

                if (config.getMediaPlayerPlaying()){
                    Thread.currentThread().interrupt();
                }
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4){
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }
                if(!isInterrupted() && timesTried[0] <= 4)
                {
                    timesTried[0] = timesTried[0] +1;

                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                }
                else
                {
                    Looper.myLooper().quit();
                }
            }
        };
        h.postDelayed(r, 5000);

        Looper.loop();
    }

}
