/*
 * Extends VideoView to keep a CustomVideoController in step with playback.
 * setCustomVideoController has to come before setVideoPath, because setVideoPath is where the
 * controller receives the duration, read from the file's metadata in whole seconds, and its
 * VideoView reference. startPlay and stopPlay then start or stop both the video and the
 * controller's one-second counter. The controller is also the completion listener, so the end of
 * playback reaches its complete method.
 */
package com.vellelin.binocular.widget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import lombok.SneakyThrows;

public class CustomVideoView extends VideoView implements View.OnTouchListener {
    private String videoPath;
    private CustomVideoController customVideoController;
    private Context mContext;

    public CustomVideoView(Context context) {
        this(context, null);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomVideoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        mContext = context;
    }

    public void setCustomVideoController(CustomVideoController customVideoController) {
        this.customVideoController = customVideoController;
        setOnCompletionListener(customVideoController);
    }


    public void startPlay() {
        // The video starts first; the controller then resets its count to 0 and starts ticking.
        start();
        if (customVideoController != null)
            customVideoController.start();
    }

    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        // Puts the video surface above other media surfaces of the window; stopPlay sets this back
        // to false.
        setZOrderMediaOverlay(true);
        setVisibility(View.VISIBLE);
        videoPath = path;
        if (customVideoController != null) {
            // The duration comes from a separate metadata read of the same path, done
            // synchronously, so it is known before the player finishes preparing.
            customVideoController.setmDuration(getVideoTimeLong(path));
            customVideoController.setVideoView(this);
        }
    }


    public void stopPlay() {
        // Stops the video and the controller's timer; the controller's labels and icon are left as
        // they were.
        stopPlayback();
        setZOrderMediaOverlay(false);
        if (customVideoController != null)
            customVideoController.stopSeekTimer();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for every event, so a view using this as its touch listener consumes the
        // touch.
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            default:

        }
        return true;
    }

    /**
     * @param videoPath
     * @return 返回视频长度（秒）
     */
    @SneakyThrows
    public static int getVideoTimeLong(String videoPath) {
        // Converts the millisecond duration metadata to whole seconds, truncating, e.g. 90500
        // gives 90, and returns 0 when the key is absent; the retriever is released on each path,
        // and a failing setDataSource is rethrown after release.
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(videoPath);
        } catch (RuntimeException e) {
            metadataRetriever.release();
            throw e;
        }
        String durationSTR = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (durationSTR == null) {
            metadataRetriever.release();
            return 0;
        }
        metadataRetriever.release();
        int duration = Integer.valueOf(durationSTR);
        duration = duration / 1000;
        return duration;
    }
}
