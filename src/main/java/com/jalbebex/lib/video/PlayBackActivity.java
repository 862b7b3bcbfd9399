package com.jalbebex.lib.video;

import android.os.Bundle;
import android.widget.MediaController;

/** Plays the recording given as the play_url extra, with controls to pause and seek. */
public class PlayBackActivity extends PlayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
    }
}
