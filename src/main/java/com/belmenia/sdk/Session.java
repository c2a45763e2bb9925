/*
 * Records analytics events for one app session and serializes them to JSON. start() and end() each
 * build a session event carrying the notification id. addEvent stamps session events with this
 * instance's random hash, and saveEventCsv then appends the event's CSV form to one string set in
 * the app's SharedPreferences. That set is shared by every Session, so getEvents and toJson return
 * all stored events, not only this instance's. clearCache removes the whole set.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Session {

    private static final String KEY_CSV_EVENTS_SET = "com.belmenia.sdk.CSV_EVENTS_SET";
    private static final String TAG = Session.class.getSimpleName();
    public static final String JSON_SESSION = "session";
    public static final String JSON_EVENTS = "events";
    public static final String JSON_CUSTOM_EVENTS = "custom_events";

    private String notificationId;
    /**
     * Random UUID made per instance; it is given to every session event that is added without a
     * hash of its own.
     */
    private String sessionHash;
    private Date sessionStartTime;
    private Context context;

    public Session(Context context) {
        this(context, null);
    }

    public Session(Context context, String notificationId) {
        this.notificationId = notificationId;
        this.sessionHash = UUID.randomUUID().toString();
        this.sessionStartTime = new Date();
        this.context = context;
    }

    /**
     * commit() writes synchronously, so the stored set is gone when this returns.
     */
    public static void clearCache(Context context) {
        SharedPreferences appSharedPrefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(KEY_CSV_EVENTS_SET);
        prefsEditor.commit();
    }

    public void start() {
        SessionEvent sessionStartEvent = new SessionEvent("1100");
        sessionStartEvent.setNotificationId(notificationId);
        this.addEvent(sessionStartEvent);
    }

    public void end() {
        Date sessionEndTime = new Date();
        SessionEvent sessionEndEvent = new SessionEvent("1000");
        sessionEndEvent.setNotificationId(notificationId);
        // Duration in whole seconds, truncated by integer division: a start at 10:00:00.000 and an
        // end at 10:01:30.900 give 90900 ms, so 90.
        sessionEndEvent.setValue((sessionEndTime.getTime() - sessionStartTime.getTime()) / 1000);

        this.addEvent(sessionEndEvent);
    }

    public JSONObject toJson() {
        List<Event> events = getEvents();

        // Builds {"session": {"events": [...], "custom_events": [...]}}; events of any other type
        // are left out.
        JSONObject session = new JSONObject();
        JSONObject eventHolder = new JSONObject();
        JSONArray sessionEvents = new JSONArray();
        JSONArray customEvents = new JSONArray();

        try {
            for (Event event : events) {
                if (event.getType() == EventType.TYPE_SESSION) {
                    sessionEvents.put(event.toJson());
                } else if (event.getType() == EventType.TYPE_CUSTOM) {
                    customEvents.put(event.toJson());
                }
            }

            // eventHolder is stored by reference, so filling it after this put still shows up
            // inside session.
            session.put(JSON_SESSION, eventHolder);
            eventHolder.put(JSON_EVENTS, sessionEvents);
            eventHolder.put(JSON_CUSTOM_EVENTS, customEvents);
        } catch (JSONException e) {
        }

        return session;
    }

    public String toString() {
        return this.toJson().toString();
    }

    public ArrayList<Event> getEvents() {
        SharedPreferences appSharedPrefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        // A missing key yields an empty set and so an empty list; the order follows the HashSet,
        // not the order of insertion.
        Set<String> eventSet = appSharedPrefs.getStringSet(KEY_CSV_EVENTS_SET, new HashSet<String>());

        return createEventsFromCsvSet(eventSet);
    }

    public void addEvent(SessionEvent event) {

        // An event that already carries a hash keeps it; only an empty or null hash is replaced
        // with this session's.
        if(TextUtils.isEmpty(event.getSessionHash())) {
            event.setSessionHash(sessionHash);
        }

        this.saveEventCsv(event);
    }

    public void addEvent(CustomEvent event) {
        this.saveEventCsv(event);
    }

    private void saveEventCsv(Event event) {
        SharedPreferences appSharedPrefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);

        // Copy: the set returned by getStringSet must not be modified in place
        Set<String> eventSet = new HashSet<String>(appSharedPrefs.getStringSet(KEY_CSV_EVENTS_SET, new HashSet<String>()));
        // Set semantics: an event whose CSV text equals one already stored is not added a second
        // time.
        eventSet.add(event.toCsv());

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getEvents already sees the event.
        appSharedPrefs.edit().putStringSet(KEY_CSV_EVENTS_SET, eventSet).apply();
    }

    private ArrayList<Event> createEventsFromCsvSet(Set<String> csvEvents) {

        ArrayList<Event> events = new ArrayList<Event>();

        for (String csvEvent : csvEvents) {
            try {

                // The prefix picks the parser; an entry with neither prefix, or one that throws
                // ParseException, is left out of the result.
                if (csvEvent.startsWith("session")) {
                    events.add(SessionEvent.createEventFromCsv(csvEvent));
                } else if (csvEvent.startsWith("custom")) {
                    events.add(CustomEvent.createEventFromCsv(csvEvent));
                }
            } catch (ParseException e) {
            }
        }

        return events;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) { this.notificationId = notificationId; }

    public String getSessionHash() {
        return sessionHash;
    }

    public Context getContext() {
        return context;
    }
}
