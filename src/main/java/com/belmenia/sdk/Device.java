/*
 * Holds the device record the server returns, read from and written to JSON. Each constructor
 * reloads the stored server id, fromJson replaces the static cached device on every parse, and a
 * static unique id lets later Device objects, such as the start request's body, carry a value set
 * earlier. The nested Attribute types turn typed values into the type-and-value objects the
 * attribute request sends.
 */
package com.belmenia.sdk;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device record the server keeps. The id the server gave is stored in CorePushPrefs, so every
 * new Device carries it; a unique id set before the engine starts is kept until it registers.
 */
public class Device {

    static final String KEY_DEVICE_ID = "com.belmenia.sdk.DEVICE_ID";

    private static Device cachedDevice;
    private static String localUniqueId;

    private String deviceId;
    private List<String> tags = new ArrayList<String>();
    private JSONObject attributes = new JSONObject();
    private String userId;
    private String uniqueId;

    public Device() {
        Context context = Carnival.getInstance().getApplicationContext();
        if (context != null) {
            deviceId = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE)
                    .getString(KEY_DEVICE_ID, null);
        }
        // Copied from the static field, so setUniqueId on any earlier instance reaches every
        // Device created after it.
        uniqueId = localUniqueId;
    }

    /**
     * Reads a device from the server's answer and keeps it as the cached device.
     */
    static Device fromJson(JSONObject json) {
        Device device = new Device();
        // The stored id survives when the answer has no id.
        device.deviceId = json.optString("id", device.deviceId);
        device.tags = new ArrayList<String>();
        JSONArray tags = json.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            device.tags.add(tags.optString(i));
        }
        JSONObject attributes = json.optJSONObject("attributes");
        device.attributes = attributes != null ? attributes : new JSONObject();
        // A missing key and a JSON null both give null here, rather than the empty string
        // optString would return.
        device.userId = json.isNull("user_id") ? null : json.optString("user_id");
        device.uniqueId = json.isNull("unique_id") ? null : json.optString("unique_id");
        cachedDevice = device;
        return device;
    }

    public static Device fromCache() {
        return cachedDevice;
    }

    public static void clearCache() {
        cachedDevice = null;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null id, user id or unique id is
        // left out of the output.
        json.put("id", deviceId);
        json.put("tags", new JSONArray(tags));
        json.put("attributes", attributes);
        json.put("user_id", userId);
        json.put("unique_id", uniqueId);
        return json;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
        localUniqueId = uniqueId;
    }

    static String formatDate(Date date) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; new Date(0)
        // formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /**
     * A value set on the device under a key, sent as {"type": ..., "value": ...}.
     */
    public abstract static class Attribute<T> {
        protected final T value;

        protected Attribute(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public abstract String getType();

        protected Object toJsonValue(Object value) {
            return value instanceof Date ? formatDate((Date) value) : value;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("type", getType());
            json.put("value", toJsonValue(value));
            return json;
        }

        protected static String typeName(Class<?> type) {
            // The type tag is the lowercased simple class name: Integer gives integer, Date gives
            // date.
            return type.getSimpleName().toLowerCase(Locale.US);
        }
    }

    public static class GenericAttribute<T> extends Attribute<T> {
        private final Class<T> type;

        public GenericAttribute(T value, Class<T> type) {
            super(value);
            this.type = type;
        }

        @Override
        public String getType() {
            return typeName(type);
        }
    }

    public static class DateAttribute extends GenericAttribute<Date> {
        public DateAttribute(Date value) {
            // Tagged date, with its value written through formatDate.
            super(value, Date.class);
        }
    }

    public static class ArrayAttribute extends Attribute<ArrayList<?>> {
        private final Class<?> type;

        public ArrayAttribute(ArrayList<?> values, Class<?> type) {
            super(values);
            this.type = type;
        }

        @Override
        public String getType() {
            // A list of String values is tagged string_array.
            return typeName(type) + "_array";
        }

        @Override
        protected Object toJsonValue(Object values) {
            JSONArray array = new JSONArray();
            for (Object item : (ArrayList<?>) values) {
                // Each element goes through the base conversion, so dates inside a list are
                // formatted the same way as a single date.
                array.put(super.toJsonValue(item));
            }
            return array;
        }
    }
}
