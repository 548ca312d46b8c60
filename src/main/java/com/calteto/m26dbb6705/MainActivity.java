/*
 * Main screen. It wires the play, sleep and history buttons, starts PlayerService with
 * INTENT_START on creation, and routes both the launch intent and later intents to the screen they
 * name. The play button sends INTENT_PLAY or INTENT_PAUSE depending on ConfigSingleton's wanted
 * state. The button's label changes only through the service's local broadcasts about playing,
 * stopping and buffering. The sleep timer and the history both go into the single container, each
 * replacing whatever is shown there.
 */
package com.calteto.m26dbb6705;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The app's start and the target of the notification's intents. It hosts the sleep timer and the
 * song history in one container, and mirrors the player's state on its play control.
 */
public class MainActivity extends AppCompatActivity
{
    private Button playButton;

    /**
     * Any action other than play or stop is shown as buffering; the filter admits only the three
     * player broadcasts.
     */
    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                playButton.setText("Play");
            } else {
                playButton.setText("Buffering...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        final ConfigSingleton config = ConfigSingleton.getInstance();
        // The application context is stored rather than the activity, so the singleton does not
        // keep this activity alive after it is destroyed.
        config.setParentContext(getApplicationContext());

        playButton = findViewById(R.id.playButton);
        // The initial label comes from the wanted state, so a re-created activity matches a stream
        // that is already on or buffering.
        playButton.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen at click time, so a click while buffering (isPlaying
                // already true) sends a pause.
                startService(new Intent(MainActivity.this, PlayerService.class).setAction(
                        config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY));
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Registered before the service is started, so its replies reach the button; onDestroy
        // unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        startService(new Intent(this, PlayerService.class).setAction(PlayerService.INTENT_START));
        // The launch intent is routed as well, so a notification action that creates the activity
        // opens its screen at once.
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the one that created the
        // activity.
        setIntent(intent);
        route(intent);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    /* INTENT_ALARM opens the sleep timer, INTENT_HISTORY the song history, ACTION_MAIN the player. */
    private void route(Intent intent)
    {
        String action = intent.getAction();
        if (PlayerService.INTENT_ALARM.equals(action)) {
            show(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(action)) {
            show(new SongHistoryContentFragment());
        } else if (PlayerService.ACTION_MAIN.equals(action)) {
            // Clears the container so only the player controls show; any other action leaves the
            // container as it is.
            show(null);
        }
    }

    private void show(Fragment fragment)
    {
        // Example: show(null) with an empty container commits nothing, while show(null) with
        // SleepFragment shown removes it.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            // The commit is applied asynchronously, so the fragment appears only after the main
            // looper runs the transaction.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        } else if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
    }
}
