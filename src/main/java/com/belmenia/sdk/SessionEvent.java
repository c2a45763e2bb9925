/*
 * Carries one session-kind event through two forms: a seven-field CSV line and the JSON object
 * that gets posted. toCsv writes the fields in a fixed order and createEventFromCsv reads them
 * back by position, so the two must change together. The code, message id, notification id, value
 * and session hash all start as null. They are set through the setters after construction, except
 * the code, which comes from the constructor. The value is a nullable Long, so an event that never
 * had setValue called keeps no value.
 */
package com.belmenia.sdk;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the SDK's own, named by its code: 1100 session start, 1000 session end (value: the
 * duration in seconds), 2003 in-app message tap, or an impression's code.
 */
class SessionEvent extends Event {

    private static final String CSV_TYPE = "session";

    private String code;
    private String messageId;
    private String notificationId;
    private Long value;
    private String sessionHash;

    public SessionEvent(String code) {
        this.code = code;
    }

    public static SessionEvent createEventFromCsv(String csv) throws ParseException {
        // The indexes follow toCsv's argument order. Index 0 is the "session" tag, 1 the code, 2
        // the message id, 3 the notification id, 4 the value, 5 the session hash and 6 the
        // creation time.
        List<String> fields = parseCsv(csv, CSV_TYPE, 7);
        SessionEvent event = new SessionEvent(fields.get(1));
        event.messageId = fields.get(2);
        event.notificationId = fields.get(3);
        try {
            // A null field keeps value null, so an unset value survives the round trip. Text that
            // is not a number is reported as a ParseException that carries the whole line.
            event.value = fields.get(4) == null ? null : Long.valueOf(fields.get(4));
        } catch (NumberFormatException e) {
            throw new ParseException("Bad event value: " + csv, 0);
        }
        event.sessionHash = fields.get(5);
        event.createdAt = parseTime(fields.get(6));
        return event;
    }

    @Override
    EventType getType() {
        return EventType.TYPE_SESSION;
    }

    @Override
    String toCsv() {
        return toCsv(CSV_TYPE, code, messageId, notificationId, value, sessionHash, createdAt.getTime());
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so unset ids, value or hash are left out of
        // the JSON rather than sent as null.
        json.put("code", code);
        json.put("message_id", messageId);
        json.put("notification_id", notificationId);
        json.put("value", value);
        json.put("session_hash", sessionHash);
        json.put("created_at", Device.formatDate(createdAt));
        return json;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String getSessionHash() {
        return sessionHash;
    }

    public void setSessionHash(String sessionHash) {
        this.sessionHash = sessionHash;
    }
}
