/*
 * Drives a playback control bar for a VideoView, made of a play/pause button, a seek bar and
 * current and total time labels, all counted in whole seconds. The host passes the length to
 * setmDuration and the VideoView to setVideoView, then calls start. A Timer then fires once per
 * second and posts to the main-thread Handler, which advances mCurrent and redraws through reset
 * until mCurrent reaches mDuration. Button presses and seek-bar drags pause or resume the
 * VideoView and stop or restart that timer, and playback completion goes through complete.
 * mCurrent, mDuration and bPause are the shared state that reset draws.
 */
package com.vellelin.binocular.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.vellelin.binocular.R;

import java.util.Timer;
import java.util.TimerTask;

public class CustomVideoController extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "VideoController";
    private Context mContext;
    private ImageView mImagePlay;
    private VideoView mVideoView;
    private SeekBar mSeekBar;
    private TextView mCurrentTime, mTotalTime;
    /**
     * Position and total length in seconds; mCurrent is also the seek bar progress, since
     * setmDuration makes the bar's max equal mDuration.
     */
    private int mCurrent = 0, mBuffer = 0, mDuration = 0;
    /**
     * True when the button should show the play icon, i.e. while paused or finished; reset reads
     * it to choose the drawable.
     */
    private boolean bPause = false;

    /**
     * Created on the constructing thread, normally the UI thread, so ticks posted to it may touch
     * views.
     */
    private Handler handler = new Handler();
    private Timer seekTimer;
    private TimerTask seekTimerTask;

    /**
     * Re-creates the timer and task if stopSeekTimer cleared them. A cancelled TimerTask cannot be
     * scheduled again, so the null reset in stopSeekTimer is what allows a restart. A task that is
     * already scheduled keeps running.
     */
    private void startSeekTimer() {
        if (seekTimer == null) {
            seekTimer = new Timer();
        }

        if (seekTimerTask == null) {
            seekTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, so the count and the view
                    // updates are moved onto the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // One tick adds one second; e.g. with mDuration 90, the 90th tick sets
                            // mCurrent to 90 and the next tick stops the timer instead of counting
                            // on.
                            if (mCurrent < mDuration) {
                                mCurrent++;
                                reset();
                            } else {
                                stopSeekTimer();
                            }
                        }
                    });
                }
            };
            // First tick after one second, then one tick every second.
            seekTimer.schedule(seekTimerTask, 1000, 1000);
        }
    }

    /**
     * Cancels and drops both the task and the timer so that startSeekTimer builds fresh ones;
     * calling it when already stopped does nothing.
     */
    public void stopSeekTimer() {
        if (seekTimerTask != null) {
            seekTimerTask.cancel();
            seekTimerTask = null;
        }
        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer = null;
        }
    }

    public CustomVideoController(Context context) {
        this(context, null);
    }

    public CustomVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        initView();
    }

    private void initView() {
        addView(RelativeLayout.inflate(getContext(), R.layout.video_controller, null));
        mImagePlay = findViewById(R.id.ibtn_play);
        mImagePlay.setOnClickListener(this);
        mCurrentTime = findViewById(R.id.tv_crru_time);
        mTotalTime = findViewById(R.id.tv_all_time);
        mSeekBar = findViewById(R.id.sb_play);
        // Max stays 100 until setmDuration replaces it with the duration in seconds.
        mSeekBar.setMax(100);
        mSeekBar.setThumbOffset(0);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Redraws the icon, both labels and the seek bar from the fields and changes no state, so
     * callers set mCurrent and bPause first.
     */
    public void reset() {
        if (bPause) {
            mImagePlay.setBackgroundResource(R.drawable.video_play);
        } else {
            mImagePlay.setBackgroundResource(R.drawable.video_pause);
        }

        mCurrentTime.setText(getStrTime(mCurrent));
        mTotalTime.setText(getStrTime(mDuration));
        mSeekBar.setProgress(mCurrent);
        mSeekBar.setSecondaryProgress(1);
    }

    /**
     * Call after setmDuration; with mDuration still 0 the first tick would stop the timer at once.
     */
    public void start() {

        mCurrent = 0;
        bPause = false;
        reset();
        startSeekTimer();

    }

    public void complete() {

        stopSeekTimer();
        bPause = true;
        reset();
    }

    /**
     * Formats seconds as mm:ss with two-digit padding, e.g. 125 gives 02:05; minutes do not roll
     * into hours, so 3725 gives 62:05.
     */
    private String getStrTime(int time) {

        String stringTime = time / 60 < 10 ? "0" + time / 60 + "" : time / 60 + "";
        stringTime += ":";
        stringTime += time % 60 < 10 ? "0" + time % 60 : time % 60 + "";

        return String.valueOf(stringTime);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // reset's own setProgress also fires this callback with fromUser false, so only drags seek
        // the video; progress is in seconds, hence the scaling to milliseconds for seekTo.
        if (fromUser) {
            mCurrent = progress;
            reset();
            mVideoView.seekTo(progress * 1000);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Video and counter both pause during a drag so ticks do not move the bar under the user's
        // finger.
        mVideoView.pause();
        stopSeekTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mVideoView.start();
        bPause = false;
        mImagePlay.setBackgroundResource(R.drawable.video_pause);
        startSeekTimer();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == mImagePlay.getId()) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                mImagePlay.setBackgroundResource(R.drawable.video_play);
                bPause = true;
                stopSeekTimer();
            } else {
                mVideoView.start();
                mImagePlay.setBackgroundResource(R.drawable.video_pause);
                bPause = false;
                // A finished count, e.g. after completion, starts again from 0 when play is
                // pressed.
                if (mCurrent == mDuration) {
                    mCurrent = 0;
                }

                startSeekTimer();
            }
        }
        // Both branches end here so the labels and icon match the new state.
        reset();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        complete();
    }

    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;
    }

    /**
     * Takes whole seconds and makes the bar's max match, so one unit of progress is one second.
     */
    public void setmDuration(int mDuration) {
        Log.e("syf", "setmDuration: " + mDuration);
        this.mDuration = mDuration;
        mSeekBar.setMax(mDuration);
    }

}
