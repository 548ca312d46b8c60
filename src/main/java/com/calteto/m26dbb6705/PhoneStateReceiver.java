/*
 * Stops wanted playback when a phone-state broadcast reports that the phone is ringing or
 * off-hook.
 */
package com.calteto.m26dbb6705;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops the stream when a call rings or is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // An idle state or a missing extra matches neither constant, so nothing happens; playback
        // is not restarted when a call ends.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
