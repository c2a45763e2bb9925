/*
 * An app-logged event that round-trips through the session store as a four-field CSV line and is
 * sent to the server as JSON.
 */
package com.belmenia.sdk;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event the app logs, with the name of its source and a value of its own.
 */
class CustomEvent extends Event {

    private static final String CSV_TYPE = "custom";

    private String source;
    private String value;

    public CustomEvent(String source, String value) {
        this.source = source;
        this.value = value;
    }

    public static CustomEvent createEventFromCsv(String csv) throws ParseException {
        // Field 0 is the type that parseCsv checks, then come source, value and creation time in
        // epoch milliseconds, so custom,"app","x","1000" gives source app, value x and time 1000.
        List<String> fields = parseCsv(csv, CSV_TYPE, 4);
        CustomEvent event = new CustomEvent(fields.get(1), fields.get(2));
        event.createdAt = parseTime(fields.get(3));
        return event;
    }

    @Override
    EventType getType() {
        return EventType.TYPE_CUSTOM;
    }

    @Override
    String toCsv() {
        return toCsv(CSV_TYPE, source, value, createdAt.getTime());
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("source", source);
        json.put("value", value);
        json.put("created_at", Device.formatDate(createdAt));
        return json;
    }
}
