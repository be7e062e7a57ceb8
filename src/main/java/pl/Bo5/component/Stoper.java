/*
 * A stopwatch view inflated from a layout with play, pause and stop controls, showing elapsed time
 * as m:ss.t. Play records the start uptime and starts a runnable that reposts itself on the
 * handler and redraws the text on each pass. Pause adds the current run to timeSwapBuff so the
 * next play continues from there; stop clears the total. start and stop also toggle which button
 * is enabled and report true or false to the optional listener.
 */
package pl.Bo5.component;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.Bo5.R;
import pl.Bo5.library.StoperListener;

public class Stoper extends LinearLayout {

    /**
     * Uptime in ms when the current run began; only the play button's click sets it.
     */
    private long startTime = 0L;

    private Handler customHandler = new Handler();

    private LinearLayout startButton;
    private LinearLayout pauseButton;
    private LinearLayout stopButton;

    private TextView timerValue;

    private StoperListener listener = null;

    long timeInMilliseconds = 0L;
    /**
     * Milliseconds gathered from earlier runs that ended with pause; cleared by the stop button.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    public Stoper(Context context) {
        super(context);
        init(context);
    }

    public Stoper(Context context,AttributeSet attrs) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.stoper, this);

        timerValue = (TextView) findViewById(R.id.stoperText);
        timerValue.setText("0:00.0");
        startButton = (LinearLayout) findViewById(R.id.stoperPlay);
        startButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // startTime is set here, not in start(), so a direct call to start() measures from
                // the previous startTime.
                startTime = SystemClock.uptimeMillis();
                start();
            }
        });

        pauseButton = (LinearLayout) findViewById(R.id.stoperPause);
        pauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // timeInMilliseconds holds the current run's length as last computed by the
                // runnable, so it must be added before stop() cancels the updates.
                timeSwapBuff += timeInMilliseconds;
                stop();
            }
        });

        // Pause starts disabled and dimmed until play is pressed.
        pauseButton.setEnabled(false);
        pauseButton.setAlpha(0.6f);

        stopButton = (LinearLayout) findViewById(R.id.stoperStop);
        stopButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                stop();
                // Dropping the accumulated time and resetting the text is what separates stop from
                // pause.
                timeSwapBuff = 0;
                timerValue.setText("0:00.0");
            }
        });
    }

    public void start() {
        startButton.setEnabled(false);
        startButton.setAlpha(0.6f);

        pauseButton.setEnabled(true);
        pauseButton.setAlpha(1.0f);

        // A delay of 0 runs the first update on the next pass of the handler's loop.
        customHandler.postDelayed(updateTimerThread, 0);
        if(listener != null)
            listener.onChange(true);
    }

    public void stop() {
        startButton.setEnabled(true);
        startButton.setAlpha(1.0f);

        pauseButton.setEnabled(false);
        pauseButton.setAlpha(0.6f);

        customHandler.removeCallbacks(updateTimerThread);
        if(listener != null)
            listener.onChange(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting runnable once the view leaves the window.
        stop();
    }

    private Runnable updateTimerThread = new Runnable() {
        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // For example, 125430 ms gives secs 125, mins 2, secs 5, remaining ms 430 and tenths
            // 4, shown as "2:05.4".
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            int milliseconds = (int) (updatedTime % 1000);

            timerValue.setText("" + mins + ":" + String.format("%02d", secs) + "." + String.format("%01d", milliseconds/100));
            // Reposting with no delay redraws the text on every loop pass until removeCallbacks in
            // stop().
            customHandler.postDelayed(this, 0);
        }
    };

    public void setListener(StoperListener sl) {
        listener = sl;
    }

}
