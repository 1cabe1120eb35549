/*
 * Stand-in for the RTSP player library, a renderer that can't be had here. It decodes and draws
 * nothing: it keeps the url it is asked to play and whether it plays, and logs both, so that
 * MainActivity's live view runs.
 */
package org.jalrinix.video;

import android.content.Context;
import android.util.Log;
import android.view.TextureView;

public class EasyPlayerClient {
    private static final String TAG = "EasyPlayerClient";
    private String url;
    private boolean playing;

    // nothing is drawn, so the view and the two last arguments (null from MainActivity) are unused
    public EasyPlayerClient(Context context, TextureView textureView, Object receiver, Object callback) {
    }

    public void play(String url) {
        this.url = url;
        playing = true;
        Log.i(TAG, "play: " + url);
    }

    public void stop() {
        playing = false;
        Log.i(TAG, "stop: " + url);
    }

    public String getUrl() {
        return url;
    }

    public boolean isPlaying() {
        return playing;
    }
}
