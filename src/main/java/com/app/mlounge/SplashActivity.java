/*
 * Plays a bundled video as a splash screen and then hands over to MainActivity. Playback
 * completing, a playback error or the activity pausing each call startMainActivity, and the
 * mainActivityStarted flag lets only the first call launch it.
 */
package com.app.mlounge;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.mlounge.utils.Logger;

public class SplashActivity extends AppCompatActivity {
    private VideoView videoView;
    /**
     * Once set it stays true, since finish() means this activity is not reused.
     */
    private boolean mainActivityStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        videoView = findViewById(R.id.splash_video);

        // Set video path
        Uri videoUri = Uri.parse("android.resource://" + getPackageName()
                + "/" + R.raw.new_animation);
        videoView.setVideoURI(videoUri);

        // Set up completion listener
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                startMainActivity();
            }
        });

        // Error handling
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // If video fails, just skip to main activity
                Logger.e("SplashActivity", "Video playback error: " + what + ", " + extra);
                startMainActivity();
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                return true;
            }
        });

        // Start playback
        videoView.start();
    }

    private void startMainActivity() {
        // Guards against a second launch. For example, finish() below leads to onPause, which
        // calls this method again and returns here at once.
        if (mainActivityStarted) return;
        mainActivityStarted = true;

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish() removes the splash from the back stack, so Back does not return to it.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            // Stops playback before leaving, so the video does not keep playing while MainActivity
            // starts.
            videoView.stopPlayback();
        }
        // Move on to the main activity when the splash is paused
        startMainActivity();
    }
}
