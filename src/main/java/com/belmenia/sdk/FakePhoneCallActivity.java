/*
 * Plays a fake-call message as an incoming-call screen. The message arrives as a Parcelable extra
 * built by buildBundle. Accepting starts the message's media in the VideoView, and the status line
 * moves from incoming to connected or error. Declining or the end of playback closes the screen.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.mivito.dirtydozen.R;

/**
 * An incoming-call screen for a fake call message: accepting plays the message's media, declining
 * or the end of the media finishes it.
 */
public class FakePhoneCallActivity extends Activity {

    private static final String EXTRA_MESSAGE = "com.belmenia.sdk.FAKE_CALL_MESSAGE";

    static Bundle buildBundle(Message message) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_MESSAGE, message);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Message message = getIntent().getParcelableExtra(EXTRA_MESSAGE);
        // Launched without the extra, the screen closes before any layout is set.
        if (message == null) {
            finish();
            return;
        }
        setContentView(R.layout.carnival_activity_phone_call);
        ((TextView) findViewById(R.id.callerNameTextView)).setText(message.getTitle());
        ((TextView) findViewById(R.id.callSubtitleTextView)).setText(message.getText());
        final TextView status = findViewById(R.id.callStatusTextView);
        // Stays in the incoming state until the call is accepted.
        status.setText(R.string.carnival_call_status_incoming);

        final VideoView videoView = findViewById(R.id.videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                status.setText(R.string.carnival_call_error);
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the screen stays open showing the error text.
                return true;
            }
        });

        findViewById(R.id.callAcceptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides on the first tap, so playback cannot start twice; it stays
                // hidden even when there is no media to play.
                v.setVisibility(View.GONE);
                String mediaUrl = message.getMediaURL();
                if (TextUtils.isEmpty(mediaUrl)) {
                    status.setText(R.string.carnival_call_error);
                    return;
                }
                status.setText(R.string.carnival_call_status_connected);
                videoView.setVideoURI(Uri.parse(mediaUrl));
                videoView.start();
            }
        });
        findViewById(R.id.callDeclineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
