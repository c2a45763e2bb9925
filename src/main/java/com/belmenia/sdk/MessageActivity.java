/*
 * Displays one message by id: its title, body, thumbnail, an open-link button and a share menu
 * item. A cached message shows at once. Otherwise getMessages refreshes the cache and onLoaded
 * looks the id up again on the UI thread. An error text appears instead when the engine is not
 * started, the fetch fails or the id is still unknown.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivito.dirtydozen.R;

import java.util.ArrayList;

/**
 * Shows the message whose id is the extra Carnival.EXTRA_MESSAGE_ID, from Carnival's cache or else
 * fetched from the server.
 */
public class MessageActivity extends Activity {

    /**
     * Null until a message is found; the menu code checks it before any use.
     */
    private Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carnival_view_message);

        // When the engine is not started, the error text replaces the message and no fetch is
        // made.
        if (!Carnival.getInstance().isStarted()) {
            showError(R.string.carnival_error_carnival_not_started);
            return;
        }
        final String messageId = getIntent().getStringExtra(Carnival.EXTRA_MESSAGE_ID);
        message = Carnival.getInstance().getCachedMessage(messageId);
        if (message != null) {
            showMessage();
            return;
        }

        // getMessages fills the cache before onSuccess; its callbacks come on a worker thread.
        Carnival.getMessages(new Carnival.MessagesHandler() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
                onLoaded(messageId);
            }

            @Override
            public void onFailure(Error error) {
                onLoaded(null);
            }
        });
    }

    private void onLoaded(final String messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have closed while the request ran; isDestroyed exists only from
                // API 17.
                if (isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())) {
                    return;
                }
                // A failed fetch passes null, and so does a missing id extra, so both cases end in
                // the error text.
                message = messageId == null ? null : Carnival.getInstance().getCachedMessage(messageId);
                if (message == null) {
                    showError(R.string.carnival_something_went_wrong);
                } else {
                    showMessage();
                    // The menu was built while message was still null, so it is rebuilt to let the
                    // share item appear.
                    invalidateOptionsMenu();
                }
            }
        });
    }

    private void showError(int stringId) {
        findViewById(R.id.titleTextView).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.bodyTextView)).setText(stringId);
    }

    private void showMessage() {
        ((TextView) findViewById(R.id.titleTextView)).setText(message.getTitle());
        ((TextView) findViewById(R.id.bodyTextView)).setText(message.getText());
        InAppNotification.loadImage((ImageView) findViewById(R.id.thumbnailImageView), message.getImageURL());

        // The content URL takes precedence and the media URL is used only without one; with
        // neither, the button is hidden.
        final String url = !TextUtils.isEmpty(message.getContentURL()) ? message.getContentURL() : message.getMediaURL();
        View button = findViewById(R.id.interactionButton);
        if (TextUtils.isEmpty(url)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // Nothing can open this link.
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message, menu);
        // Shown only for a loaded message whose isShareable is true.
        menu.findItem(R.id.menu_item_share).setVisible(message != null && message.isShareable());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_item_share || message == null) {
            return super.onOptionsItemSelected(item);
        }
        String text = message.getText();
        if (!TextUtils.isEmpty(message.getContentURL())) {
            // The content URL goes on its own line, or stands alone when there is no text: text
            // Sale with URL U gives Sale, a newline, then U.
            text = TextUtils.isEmpty(text) ? message.getContentURL() : text + "\n" + message.getContentURL();
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, message.getTitle());
        share.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser with no title lets the user pick the app that receives the text.
        startActivity(Intent.createChooser(share, null));
        return true;
    }
}
