/*
 * Calls stopMedia when a connectivity broadcast reports no connectivity while playback is wanted.
 */
package com.calteto.m26dbb6705;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops the stream when connectivity is lost.
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConfigSingleton config = ConfigSingleton.getInstance();
        // A missing extra counts as connected, so a change from one network to another leaves the
        // stream playing.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
