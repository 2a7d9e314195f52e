/*
 * Plays an exported video in a loop: the path extra goes to a VideoView, which is started at once,
 * and looping is turned on when its player is prepared.
 */
package welvevex.videobackgroundchnager.Activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import welvevex.videobackgroundchnager.R;

/** Plays, looped, the exported video whose path comes in the extra link_photo_es. */
public class InsertBackgroundDoneActivity extends AppCompatActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_background_done);
        videoView = findViewById(R.id.videoView);
        // The MediaPlayer can only be reached through this callback once it is prepared, so
        // looping is set here.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra("link_photo_es"));
        videoView.start();
    }
}
