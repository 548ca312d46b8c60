/*
 * Lets the user pick hours and minutes for a sleep timer, hands the duration to ConfigSingleton,
 * and runs a local CountDownTimer that only drives the on-screen clock. The button text doubles as
 * state: "Stop" means a countdown is running and the pickers are hidden, "Start" means the pickers
 * are shown. A recreated view resumes the clock from the singleton's remaining time.
 */
package com.calteto.m26dbb6705;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment{

    View v;
    NumberPicker hours,minutes;
    ConfigSingleton config;
    TextView sleepTimer,hourText,minuteText;
    Button timerBtn;
    /**
     * Drives only the displayed clock; it is null after it finishes, and the timer that acts lives
     * in ConfigSingleton.
     */
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.sleep, container, false);
        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);

        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);

        // The ranges and the disabled wrapping limit a choice to between 0:00 and 23:59.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();



        // The singleton outlives this view, so its timer decides which layout to show.
        if(config.getCountDownTimer()!=null)
        {
            //A timer is already running, show its remaining time
            hidePickers();
            startTimer(config.getCountDownRemains());
        }
        else
        {
            //No timer present
            showPickers();
        }
        timerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // "Stop" is shown only while a countdown runs, so countDownTimer is set when this
                // branch cancels it.
                if("Stop".contentEquals(timerBtn.getText()))
                {
                    //Timer running
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                }
                else {
                    // Start a new timer and update the view
                    hidePickers();
                    showMsg();
                    // Example: 1 hour and 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms;
                    // startTimer gets the same sum, so the clock matches the real timer.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue())+ TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());

                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue())+ TimeUnit.MINUTES.toMillis(minutes.getValue()));

                }

            }
        });

        return v;
    }

    private void startTimer(long timerInMilli)
    {
        countDownTimer = new CountDownTimer(timerInMilli, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Each field subtracts the larger units already shown. Example: 3,725,000 ms gives
                // 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown as "01:02:05".
                String clock = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes( millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours( millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds( millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes( millisUntilFinished)));

                sleepTimer.setText(clock);

            }
            @Override
            public void onFinish() {
                //Timer is finished

                countDownTimer = null;
                showPickers();

            }
        }.start();
    }

    private void hidePickers()
    {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers()
    {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * A confirmation dialog whose OK button only dismisses it.
     */
    public void showMsg() {

        //Instantiate builder variable
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // set title
        builder.setTitle("Sleep Timer Set");

        //set content area
        builder.setMessage("Your sleep timer has been set.");

        //set positive button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which){
            }
        });
        builder.create().show();
    }

    /* The re-created view starts its own countdown from the singleton's remaining time. */
    @Override
    public void onDestroyView()
    {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Only calls super, so the views keep their current state across the configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

}
