package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.belmenia.pushapi.PushApiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh push API server stand-in with the sample data; pointing the SDK
 * at its new URL stops the engine the test before started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {

    protected PushApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = PushApiServer.start(new File("stubs/server/push-api-data.json"));
        app = RuntimeEnvironment.getApplication();
        Global.setBaseURL(server.getUrl());
    }

    @After
    public void stopServer() {
        Carnival.stopEngine();
        new Device().setUniqueId(null);
        Message.setUnreadMessageCount(0);
        GcmIntentService.notificationResponder = null;
        server.stop();
    }

    protected void startEngine() throws Exception {
        Carnival.startEngine(app, server.getAppKey());
        settle();
    }

    /** Lets the SDK's queue run what was submitted, then the main thread what that posted. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 2; i++) {
            Carnival.getInstance().getExecutorQueue().submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts an activity while the SDK's queue is held, so what the start submits runs after the
     * activity is set up, as it does on a device, and not while Robolectric idles during setup.
     */
    protected ActivityController<Activity> startActivity() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        Carnival.getInstance().getExecutorQueue().submit(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                hold.await();
                return null;
            }
        });
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        hold.countDown();
        settle();
        return controller;
    }

    protected String deviceId() {
        return app.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE).getString(Device.KEY_DEVICE_ID, null);
    }

    protected JSONObject device() {
        return server.getDevice(deviceId());
    }

    /** The events of every session posted for this device. */
    protected List<JSONObject> postedEvents(String kind) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (JSONObject session : server.getSessions(deviceId())) {
            JSONArray array = session.getJSONObject(Session.JSON_SESSION).getJSONArray(kind);
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
        }
        return events;
    }
}
