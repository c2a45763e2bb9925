package com.belmenia.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CarnivalTest extends EngineTestBase {

    /** Records what a handler got: "ok", "ok:<result>" or "failed:<error text>". */
    private final List<String> calls = new ArrayList<String>();

    private Carnival.CarnivalHandler<String> stringHandler() {
        return new Carnival.CarnivalHandler<String>() {
            public void onSuccess(String result) {
                calls.add("ok:" + result);
            }

            public void onFailure(Error error) {
                calls.add("failed:" + error.getMessage());
            }
        };
    }

    private Carnival.AttributesHandler attributesHandler() {
        return new Carnival.AttributesHandler() {
            public void onSuccess() {
                calls.add("ok");
            }

            public void onFailure(Error error) {
                calls.add("failed:" + error.getMessage());
            }
        };
    }

    /**
     * The handler runs only after the queued request, so got stays empty until settle returns. A
     * failure fails the test instead of being recorded.
     */
    private List<Message> messages() throws Exception {
        final List<Message> got = new ArrayList<Message>();
        Carnival.getMessages(new Carnival.MessagesHandler() {
            public void onSuccess(ArrayList<Message> messages) {
                got.addAll(messages);
            }

            public void onFailure(Error error) {
                fail(error.getMessage());
            }
        });
        settle();
        return got;
    }

    @Test
    public void startEngineRegistersTheDeviceAndKeepsItsIdAndProjectId() throws Exception {
        // The bad key is rejected on the calling thread, with no settle needed.
        try {
            Carnival.startEngine(app, "short-key");
            fail("a key that is not 40 characters long was taken");
        } catch (IllegalArgumentException expected) {
        }

        startEngine();

        assertNotNull(device());
        assertEquals("123456789012", GCMHelper.getGcmProjectId());
        assertEquals(deviceId(), Device.fromCache().getDeviceId());

        // A second start registers the stored device again instead of a new one.
        String first = deviceId();
        startEngine();
        assertEquals(first, deviceId());
    }

    @Test
    public void getDeviceIdAnswersTheServersIdAndNeedsAStartedEngine() throws Exception {
        // The call throws before anything is queued, so calls stays empty and the later assertion
        // expects exactly one entry.
        try {
            Carnival.getDeviceId(stringHandler());
            fail("getDeviceId ran before startEngine");
        } catch (IllegalStateException expected) {
        }

        startEngine();
        Carnival.getDeviceId(stringHandler());
        settle();

        assertEquals(Arrays.asList("ok:" + deviceId()), calls);
    }

    @Test
    public void aRequestTheServerRefusesReachesOnFailure() throws Exception {
        Carnival.startEngine(app, "0000000000000000000000000000000000000000");
        settle();
        Carnival.getDeviceId(stringHandler());
        settle();

        // The server's refusal text arrives as the Error message, recorded after the "failed:"
        // prefix.
        assertEquals(Arrays.asList("failed:invalid app key"), calls);
    }

    @Test
    public void setUserIdStoresItOnTheDevice() throws Exception {
        startEngine();
        Carnival.setUserId("user-7", new Carnival.CarnivalHandler<Void>() {
            public void onSuccess(Void result) {
                calls.add("ok");
            }

            public void onFailure(Error error) {
                calls.add("failed:" + error.getMessage());
            }
        });
        settle();

        assertEquals(Arrays.asList("ok"), calls);
        assertEquals("user-7", device().getString("user_id"));
    }

    @Test
    public void setUniqueIdBeforeStartIsSentAtRegistrationAndAfterStartAtOnce() throws Exception {
        // The teardown resets the unique id to null, so a value set in an earlier test can't reach
        // this registration.
        Carnival.setUniqueId("before-start");
        startEngine();
        assertEquals("before-start", device().getString("unique_id"));

        // After the engine has started, one settle is enough for the new id to reach the server,
        // without restarting.
        Carnival.setUniqueId("after-start");
        settle();
        assertEquals("after-start", device().getString("unique_id"));
    }

    @Test
    public void tagsAreSetAndReadBack() throws Exception {
        startEngine();
        Carnival.TagsHandler tagsHandler = new Carnival.TagsHandler() {
            public void onSuccess(List<String> tags) {
                calls.add("ok:" + tags);
            }

            public void onFailure(Error error) {
                calls.add("failed:" + error.getMessage());
            }
        };
        // Both the set call and the get call answer with the stored list in the order given, which
        // is why the two recorded entries are identical.
        Carnival.setTagsWithResponse(Arrays.asList("sports", "news"), tagsHandler);
        settle();
        Carnival.getTags(tagsHandler);
        settle();

        assertEquals(Arrays.asList("ok:[sports, news]", "ok:[sports, news]"), calls);
        assertEquals("[\"sports\",\"news\"]", device().getJSONArray("tags").toString());
    }

    @Test
    public void everyAttributeKindIsStoredAndRemoved() throws Exception {
        startEngine();
        // Only this call and removeAttribute take a handler, so calls expects exactly two "ok"
        // entries. All eight calls are queued and run in submission order under one settle, which
        // is why "level" is gone at the end.
        Carnival.setAttribute("name", "Ann", attributesHandler());
        Carnival.setAttribute("level", 7);
        Carnival.setAttribute("score", 2.5f);
        Carnival.setAttribute("vip", true);
        Carnival.setAttribute("joined", new Date(0));
        Carnival.setAttribute("colors", new ArrayList<Object>(Arrays.asList("red", "blue")));
        Carnival.setAttribute("dates", new ArrayList<Object>(Arrays.asList(new Date(1000))));
        Carnival.removeAttribute("level", attributesHandler());
        settle();

        JSONObject attributes = device().getJSONObject("attributes");
        assertEquals(Arrays.asList("ok", "ok"), calls);
        // Each attribute is stored as an object holding a type name and a value. For example, 2.5f
        // is stored as {"type":"float","value":2.5}.
        assertEquals("{\"type\":\"string\",\"value\":\"Ann\"}", attributes.getJSONObject("name").toString());
        assertEquals("{\"type\":\"float\",\"value\":2.5}", attributes.getJSONObject("score").toString());
        assertEquals("{\"type\":\"boolean\",\"value\":true}", attributes.getJSONObject("vip").toString());
        // new Date(0) is the epoch, written in UTC with milliseconds. new Date(1000) in "dates" is
        // one second later.
        assertEquals("1970-01-01T00:00:00.000Z", attributes.getJSONObject("joined").getString("value"));
        assertEquals("{\"type\":\"string_array\",\"value\":[\"red\",\"blue\"]}", attributes.getJSONObject("colors").toString());
        assertEquals("[\"1970-01-01T00:00:01.000Z\"]", attributes.getJSONObject("dates").getJSONArray("value").toString());
        assertFalse(attributes.has("level"));
    }

    @Test
    public void arrayAttributesOfAnotherTypeAreRefusedAndAnEmptyOneRemovesTheAttribute() throws Exception {
        startEngine();
        try {
            // An array of Longs is refused on the calling thread with IllegalArgumentException,
            // before anything is sent.
            Carnival.setAttribute("longs", new ArrayList<Object>(Arrays.asList(1L)));
            fail("an array of longs was taken");
        } catch (IllegalArgumentException expected) {
        }
        Carnival.setAttribute("colors", new ArrayList<Object>(Arrays.asList("red")));
        settle();
        assertTrue(device().getJSONObject("attributes").has("colors"));

        // An empty list removes the attribute instead of storing an empty array, and the handler
        // still reports success.
        Carnival.setAttribute("colors", new ArrayList<Object>(), attributesHandler());
        settle();
        assertEquals(Arrays.asList("ok"), calls);
        assertFalse(device().getJSONObject("attributes").has("colors"));
    }

    @Test
    public void locationAndGeoIpTrackingAreStoredOnTheDevice() throws Exception {
        startEngine();
        // Both 52.5 and 13.25 are exact in binary floating point, so a delta of 0 is enough in the
        // checks below.
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        Carnival.updateLocation(location);
        Carnival.setGeoIpTrackingEnabled(false);
        settle();

        JSONObject device = device();
        assertEquals(52.5, device.getJSONObject("location").getDouble("latitude"), 0);
        assertEquals(13.25, device.getJSONObject("location").getDouble("longitude"), 0);
        assertFalse(device.getBoolean("geo_ip_tracking"));
    }

    @Test
    public void getMessagesAnswersAndCachesTheServersMessages() throws Exception {
        startEngine();
        List<Message> messages = messages();

        assertEquals(5, messages.size());
        assertEquals("Welcome", messages.get(0).getTitle());
        assertEquals("https://example.com/offer", messages.get(2).getContentURL());
        // The fetch also fills the SDK's cache, where the fourth message is found under
        // "msg-call".
        assertEquals(messages.get(3), Carnival.getInstance().getCachedMessage("msg-call"));
    }

    @Test
    public void messagesMarkedReadOrDeletedLowerTheUnreadCountWithABroadcast() throws Exception {
        startEngine();
        final List<Integer> broadcast = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getIntExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, -1));
            }
        }, new IntentFilter(Carnival.ACTION_MESSAGE_COUNT_UPDATE));

        // startEngine has already settled, yet the count is still 0, the value the teardown resets
        // it to. The server's 5 appears only after this call is followed by a settle, and it is
        // the first broadcast value.
        assertEquals(0, Carnival.getUnreadMessageCount());
        settle();
        assertEquals(5, Carnival.getUnreadMessageCount());

        List<Message> messages = messages();
        Carnival.MessagesReadHandler readHandler = new Carnival.MessagesReadHandler() {
            public void onSuccess() {
                calls.add("read");
            }

            public void onFailure(Error error) {
                calls.add("failed:" + error.getMessage());
            }
        };
        Carnival.setMessagesRead(new ArrayList<Message>(), readHandler); // nothing to mark: no request
        // The first two messages are marked read and the fifth is deleted, so 5 − 2 − 1 leaves 2
        // unread.
        Carnival.setMessagesRead(messages.subList(0, 2), readHandler);
        Carnival.deleteMessage(messages.get(4), new Carnival.MessageDeletedHandler() {
            public void onSuccess() {
                calls.add("deleted");
            }

            public void onFailure(Error error) {
                calls.add("failed:" + error.getMessage());
            }
        });
        // This call is queued after the read and delete requests, so its refresh sees their
        // result. The broadcast list expects only two values, 5 and then 2.
        Carnival.getUnreadMessageCount();
        settle();

        assertEquals(Arrays.asList("read", "deleted"), calls);
        assertTrue(messages.get(0).isRead());
        assertEquals(2, Carnival.getUnreadMessageCount());
        assertEquals(Arrays.asList(5, 2), broadcast);
        // Each messages() call fetches again. Four messages remain after the delete, and the read
        // flag persisted on the server.
        assertEquals(4, messages().size());
        assertTrue(messages().get(1).isRead());
    }

    @Test
    public void eventsLoggedOutsideASessionArePostedAtOnce() throws Exception {
        startEngine();
        // Only two custom events are expected. The empty name yields none, and the name with a
        // comma and quotes must reach the server unchanged.
        Carnival.logEvent("");
        Carnival.logEvent("opened, then \"closed\"");
        settle();
        // The anonymous EventSource subclass supplies "shop" as the posted source. Events logged
        // without one carry "carnival".
        Carnival.logEvent(new EventSource("shop") {
        }, "checkout");
        settle();
        // The lookup for "none" produces no posted impression. Only the msg-inapp one arrives,
        // with the in-app view code as a string.
        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW,
                Carnival.getInstance().getCachedMessage("none"));
        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW,
                new Message.Builder().setMessageID("msg-inapp").build());
        settle();

        List<JSONObject> custom = postedEvents(Session.JSON_CUSTOM_EVENTS);
        assertEquals(2, custom.size());
        assertEquals("carnival", custom.get(0).getString("source"));
        assertEquals("opened, then \"closed\"", custom.get(0).getString("value"));
        assertEquals("shop", custom.get(1).getString("source"));
        List<JSONObject> impressions = postedEvents(Session.JSON_EVENTS);
        assertEquals(1, impressions.size());
        assertEquals(String.valueOf(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW.getCode()),
                impressions.get(0).getString("code"));
        assertEquals("msg-inapp", impressions.get(0).getString("message_id"));
        // Nothing is left in the local event store, since events logged outside a session are
        // posted at once.
        assertTrue(new Session(app).getEvents().isEmpty());
    }

    @Test
    public void aSessionIsPostedWhenItStartsAndWhenItEnds() throws Exception {
        startEngine();
        // One activity start and stop posts two sessions. One carries the 1100 start event and the
        // other the 1000 end event, and both share a session hash.
        startActivity().pause().stop();
        settle();

        assertEquals(2, server.getSessions(deviceId()).size());
        String startHash = null;
        String endHash = null;
        for (JSONObject event : postedEvents(Session.JSON_EVENTS)) {
            if (event.getString("code").equals("1100")) {
                startHash = event.getString("session_hash");
            } else if (event.getString("code").equals("1000")) {
                endHash = event.getString("session_hash");
            }
        }
        assertNotNull(startHash);
        assertEquals(startHash, endHash);

        // A finishing activity that is destroyed ends a second session, bringing the total to
        // four, and leaves the tracker with no hash.
        ActivityController<Activity> last = startActivity();
        last.get().finish();
        last.pause().stop().destroy();
        settle();
        assertEquals(4, server.getSessions(deviceId()).size());
        assertNull(Carnival.getInstance().getSessionTracker().getSessionHash());
    }

    @Test
    public void aNewBaseUrlStopsTheEngineButTheSameOneInOtherCaseDoesNot() throws Exception {
        startEngine();
        // The same URL in upper case leaves the engine running. A different URL stops it and
        // clears the cached device.
        Global.setBaseURL(server.getUrl().toUpperCase());
        assertTrue(Carnival.getInstance().isStarted());

        Global.setBaseURL("http://127.0.0.1:1");
        assertFalse(Carnival.getInstance().isStarted());
        assertNull(Device.fromCache());
    }
}
