/*
 * Builds a VideoView in code as the whole screen, points it at the URI parsed from the play_url
 * extra and starts playback at once; PlayBackActivity builds on it.
 */
package com.jalbebex.lib.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/** Plays the live stream given as the play_url extra. */
public class PlayActivity extends Activity {

    /**
     * Protected so PlayBackActivity can attach its MediaController after super.onCreate has
     * created it.
     */
    protected VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("play_url")));
        videoView.start();
    }
}
