package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belmenia.pushapi.PushApiServer;
import com.mivito.dirtydozen.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: plays an app on Robolectric against the push API server stand-in with the
 * sample data, and prints what came back. It is no test; main runs it through JUnit because
 * Robolectric hosts Android through a JUnit runner.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        PushApiServer server = PushApiServer.start(new File("stubs/server/push-api-data.json"));
        Application app = RuntimeEnvironment.getApplication();

        Global.setBaseURL(server.getUrl());
        Carnival.startEngine(app, server.getAppKey());

        // The app's first activity starts: a session starts and the server's in-app message shows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        settle();
        TextView title = activity.findViewById(R.id.titleTextView);

        final AtomicReference<String> deviceId = new AtomicReference<>();
        Carnival.getDeviceId(new Carnival.CarnivalHandler<String>() {
            @Override
            public void onSuccess(String result) {
                deviceId.set(result);
            }

            @Override
            public void onFailure(Error error) {
                deviceId.set("failed: " + error.getMessage());
            }
        });
        settle();

        // The push client hands one push to the SDK's listener service.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "123456789012")
                .putExtra("_nid", "nid-100")
                .putExtra("alert", "Something new is out");
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(50);
            notification = shadowOf(manager).getNotification("nid-100".hashCode());
        }

        System.out.println("Device id: " + deviceId.get());
        System.out.println("In-app notification title: " + (title != null ? title.getText() : "(none shown)"));
        System.out.println("Posted notification text: "
                + (notification != null ? notification.extras.getCharSequence(Notification.EXTRA_TEXT) : "(none posted)"));
        server.stop();
    }

    /** Lets the SDK's queue finish its requests, then the main thread deliver what they posted. */
    private static void settle() throws Exception {
        Carnival.getInstance().getExecutorQueue().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
