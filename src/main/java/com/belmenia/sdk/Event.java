package com.belmenia.sdk;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event logged in a session. Events are stored as one CSV line each: the type first, unquoted,
 * then the fields, each quoted with inner quotes doubled; an empty field stands for null. Two events
 * are equal when their CSV lines are.
 */
abstract class Event {

    protected Date createdAt = new Date();

    abstract EventType getType();

    abstract JSONObject toJson() throws JSONException;

    abstract String toCsv();

    protected static String toCsv(String type, Object... fields) {
        StringBuilder csv = new StringBuilder(type);
        for (Object field : fields) {
            csv.append(',');
            if (field != null) {
                csv.append('"').append(field.toString().replace("\"", "\"\"")).append('"');
            }
        }
        return csv.toString();
    }

    /**
     * Splits a CSV line written by toCsv, checking its type and its number of fields.
     */
    protected static List<String> parseCsv(String csv, String type, int fieldCount) throws ParseException {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean empty = true;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    field.append(c);
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
                empty = false;
            } else if (c == ',') {
                fields.add(empty && field.length() == 0 ? null : field.toString());
                field.setLength(0);
                empty = true;
            } else {
                field.append(c);
            }
        }
        fields.add(empty && field.length() == 0 ? null : field.toString());

        if (quoted || fields.size() != fieldCount || !type.equals(fields.get(0))) {
            throw new ParseException("Not a " + type + " event: " + csv, 0);
        }
        return fields;
    }

    protected static Date parseTime(String millis) throws ParseException {
        try {
            return new Date(Long.parseLong(millis));
        } catch (NumberFormatException e) {
            throw new ParseException("Bad event time: " + millis, 0);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Event && toCsv().equals(((Event) o).toCsv());
    }

    @Override
    public int hashCode() {
        return toCsv().hashCode();
    }
}
