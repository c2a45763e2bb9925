/*
 * Shows a message as a card pinned to the top of an activity's content view and removes it on tap
 * or after five seconds. The Builder collects the activity, texts, image URL and listeners. show
 * inflates the shared message layout, attaches it and starts the timer, while dismiss cancels the
 * timer and detaches the card. loadImage, also used by MessageActivity, fetches a thumbnail on a
 * background thread and posts it back to the main thread.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivito.dirtydozen.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A message card shown at the top of an activity's content. It goes away when tapped or after
 * a few seconds.
 */
public class InAppNotification {

    private static final long DISPLAY_TIME_MS = 5000;

    private final Builder builder;
    /**
     * Set by the first successful show and never cleared, so each instance adds at most one card.
     */
    private View view;

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private InAppNotification(Builder builder) {
        this.builder = builder;
    }

    /**
     * Adds the card over the activity's content; must be called on the main thread.
     */
    public void show() {
        Activity activity = builder.activity;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A finishing activity, or one without a content view, gets no card.
        if (view != null || content == null || activity.isFinishing()) {
            return;
        }
        // Inflated against the content view for its layout params but not attached yet; addView
        // below attaches it with top gravity.
        view = activity.getLayoutInflater().inflate(R.layout.carnival_view_message, content, false);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(builder.title);
        ((TextView) view.findViewById(R.id.bodyTextView)).setText(builder.text);
        // The layout is shared with MessageActivity, whose link button the card does not use.
        view.findViewById(R.id.interactionButton).setVisibility(View.GONE);
        loadImage((ImageView) view.findViewById(R.id.thumbnailImageView), builder.imageUrl);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.onClickListener != null) {
                    builder.onClickListener.onClick(v);
                }
                dismiss();
            }
        });

        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The timer is posted on the card itself, so it runs on the main thread, and dismiss
        // cancels it when a tap comes first.
        view.postDelayed(dismissRunnable, DISPLAY_TIME_MS);

        if (builder.onShowListener != null) {
            builder.onShowListener.onShow(this);
        }
    }

    private void dismiss() {
        if (view != null) {
            // Removing the pending timer stops a tap-dismissed card from being dismissed again;
            // once the card is detached it has no parent, so a later call does nothing.
            view.removeCallbacks(dismissRunnable);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /**
     * Downloads the image off the main thread and shows it in the view; the view stays hidden when
     * there is no URL or the download fails.
     */
    static void loadImage(final ImageView imageView, final String url) {
        // Hidden up front, so nothing shows unless a download succeeds.
        imageView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    // A non-HTTP URL fails this cast with a ClassCastException and a malformed one
                    // throws MalformedURLException; the catch below takes both and the image stays
                    // hidden.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and each read give up after 15 seconds without progress.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // decodeStream returns null for data that is not an image, which leaves the
                    // view hidden.
                    bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                } catch (IOException | RuntimeException e) {
                    // The image stays hidden.
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Bitmap image = bitmap;
                if (image != null) {
                    // Views may only be touched on the main thread, so the bitmap is handed to a
                    // main-looper Handler.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(image);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    public interface OnShowListener {
        void onShow(InAppNotification inAppNotification);
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private String text;
        private String imageUrl;
        private OnShowListener onShowListener;
        private View.OnClickListener onClickListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setOnShowListener(OnShowListener onShowListener) {
            this.onShowListener = onShowListener;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public InAppNotification build() {
            return new InAppNotification(this);
        }
    }
}
