/*
 * Runs one JSON request against the push server. run builds the URL from getPath and the stored
 * device id, sends the fixed headers and the body from getBody, then turns a 2xx answer into a
 * result through parseResponse and any other answer into an Error. Subclasses differ only in
 * method, path, body and parsing. Several parse methods also update shared state: the cached
 * Device, the ids in shared preferences, the unread count or the session store. run blocks on the
 * network and calls the handler on the thread that runs it.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request to the push API server at Global.getBaseURL(), run on the SDK's queue. Paths
 * below /devices/{id} use the device id stored when the engine started. The handler, when set, gets
 * the parsed answer, or the status (0 when no answer came) and the server's error text.
 */
abstract class RequestRunnable<T> implements Runnable {

    interface ResponseHandler<T> {
        void onSuccess(int statusCode, T response);

        void onFailure(int statusCode, Error error);
    }

    private final String method;
    private final String path;
    private final ResponseHandler<T> handler;
    /**
     * Set by the constructors of subclasses with fixed bodies; other subclasses override getBody
     * to build the body when the request runs.
     */
    protected JSONObject body;

    RequestRunnable(String method, String path, ResponseHandler<T> handler) {
        this.method = method;
        this.path = path;
        this.handler = handler;
    }

    String getPath(String deviceId) {
        // Encoded so the id stays one path segment; an empty path addresses the device itself.
        return "/devices/" + Uri.encode(deviceId) + path;
    }

    JSONObject getBody() throws JSONException {
        return body;
    }

    /**
     * Reads the answer, null when it had no body. Requests that answer nothing give null.
     */
    T parseResponse(JSONObject answer) throws JSONException {
        return null;
    }

    @Override
    public void run() {
        // Stays 0 when the failure comes before a response code arrives, for example a refused
        // connection.
        int status = 0;
        try {
            // A new Device reads the stored id at run time, so the id used is the one stored when
            // the request runs, not when it was created.
            URL url = new URL(Global.getBaseURL() + getPath(new Device().getDeviceId()));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-App-Key", Carnival.getInstance().getAppKey());
            connection.setRequestProperty("X-Api-Version", Global.API_VERSION);
            connection.setRequestProperty("X-Platform", Global.PLATFORM);
            connection.setRequestProperty("X-Sdk-Version", Global.SDK_VERSION);

            // A null body means no output stream is opened and no Content-Type is sent, as fits
            // GET and DELETE.
            JSONObject requestBody = getBody();
            if (requestBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(requestBody.toString().getBytes("UTF-8"));
                out.close();
            }

            status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error codes, so from 400 up the
            // error stream is read instead; read turns a missing stream into an empty string.
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();

            if (status < 200 || status > 299) {
                // The server's JSON error field is preferred: {"error":"bad key"} gives bad key,
                // plain text is used as it is, and an empty 404 body gives HTTP 404. A body that
                // starts with { but is not valid JSON ends in the catch with the parser's message.
                String error = text.startsWith("{") ? new JSONObject(text).optString("error", text) : text;
                fail(status, error.isEmpty() ? "HTTP " + status : error);
                return;
            }

            // An empty body, as with 204, reaches parseResponse as null.
            T response = parseResponse(text.isEmpty() ? null : new JSONObject(text));
            if (handler != null) {
                handler.onSuccess(status, response);
            }
        } catch (IOException | JSONException e) {
            // Network and JSON errors, including a JSONException from parseResponse, all reach the
            // handler with the status obtained so far.
            fail(status, e.getMessage());
        }
    }

    private void fail(int status, String message) {
        if (handler != null) {
            handler.onFailure(status, new Error(message));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
        // across two 4096-byte reads still decodes correctly.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Trimmed, so a whitespace-only body counts as empty.
        return bytes.toString("UTF-8").trim();
    }

    private static JSONObject json(String key, Object value) {
        try {
            // put with null would drop the key, so JSONObject.NULL keeps it as an explicit null:
            // json("user_id", null) gives {"user_id":null}.
            return new JSONObject().put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // A JSONException here, such as for a non-finite number, becomes an unchecked
            // exception so the constructors need not declare it.
            throw new IllegalArgumentException(e);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    // Device
    //-----------------------------------------------------------------------------------------------------------------------------

    /**
     * Registers the device, or the one already stored, and keeps the id and push project id given.
     */
    static class StartEngineRunnable extends RequestRunnable<Device> {
        private final Context context;

        StartEngineRunnable(Context context) {
            // The path argument goes unused because getPath is overridden; with no handler, the
            // answer takes effect only through parseResponse.
            super("POST", null, null);
            this.context = context.getApplicationContext();
        }

        @Override
        String getPath(String deviceId) {
            return "/devices";
        }

        @Override
        JSONObject getBody() throws JSONException {
            // Sends the stored id, which is null before the first registration and so dropped from
            // the body, together with any unique id set before start.
            Device device = new Device();
            return new JSONObject()
                    .put("id", device.getDeviceId())
                    .put("platform", Global.PLATFORM)
                    .put("sdk_version", Global.SDK_VERSION)
                    .put("unique_id", device.getUniqueId());
        }

        @Override
        Device parseResponse(JSONObject answer) throws JSONException {
            // The answer's id is required: without it getString throws and the request fails
            // before anything is stored. commit writes synchronously, so later requests that build
            // a new Device read the new id.
            context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE).edit()
                    .putString(Device.KEY_DEVICE_ID, answer.getString("id"))
                    .putString(GCMHelper.KEY_PROJECT_ID, answer.optString("project_id", null))
                    .commit();
            // This also becomes the cached device.
            return Device.fromJson(answer);
        }
    }

    /**
     * A request answered with the device, which becomes the cached one.
     */
    abstract static class DeviceRunnable extends RequestRunnable<Device> {
        DeviceRunnable(String method, String path, ResponseHandler<Device> handler) {
            super(method, path, handler);
        }

        @Override
        Device parseResponse(JSONObject answer) {
            // Each subclass refreshes the cached device from its answer.
            return Device.fromJson(answer);
        }
    }

    static class GetDeviceRunnable extends DeviceRunnable {
        GetDeviceRunnable(ResponseHandler<Device> handler) {
            // An empty path addresses /devices/{id} itself.
            super("GET", "", handler);
        }
    }

    /**
     * Same request as GetDeviceRunnable; the tags come from the returned Device.
     */
    static class GetTagsRunnable extends GetDeviceRunnable {
        GetTagsRunnable(ResponseHandler<Device> handler) {
            super(handler);
        }
    }

    static class SetTagsRunnable extends DeviceRunnable {
        SetTagsRunnable(List<String> tags, ResponseHandler<Device> handler) {
            super("PUT", "", handler);
            // A null list is sent as an empty array, {"tags":[]}.
            body = json("tags", new JSONArray(tags != null ? tags : new ArrayList<String>()));
        }
    }

    static class PutGeoIpEnabledRunnable extends DeviceRunnable {
        PutGeoIpEnabledRunnable(boolean enabled, ResponseHandler<Device> handler) {
            super("PUT", "", handler);
            body = json("geo_ip_tracking", enabled);
        }
    }

    static class PutUniqueIdRunnable extends DeviceRunnable {
        PutUniqueIdRunnable(String uniqueId) {
            // No handler is given, so the only visible effect is the refreshed cached device.
            super("PUT", "", null);
            body = json("unique_id", uniqueId);
        }
    }

    static class PostLocationRunnable extends DeviceRunnable {
        private final Location location;

        PostLocationRunnable(Location location) {
            // The location is read in getBody when the request runs, and sent with PUT as
            // {"location":{"latitude":…,"longitude":…}}.
            super("PUT", "", null);
            this.location = location;
        }

        @Override
        JSONObject getBody() throws JSONException {
            return json("location", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude()));
        }
    }

    static class PutUserIdRunnable extends RequestRunnable<Void> {
        PutUserIdRunnable(String userId, ResponseHandler<Void> handler) {
            super("PUT", "", handler);
            body = json("user_id", userId);
        }

        @Override
        Void parseResponse(JSONObject answer) {
            // The cached device is refreshed from the answer, but the handler gets only null.
            Device.fromJson(answer);
            return null;
        }
    }

    static class PutAttributesOnDeviceRunnable extends DeviceRunnable {
        private final String key;
        private final Device.Attribute attribute;

        PutAttributesOnDeviceRunnable(String key, Device.Attribute attribute, ResponseHandler<Device> handler) {
            super("PUT", "/attributes", handler);
            this.key = key;
            this.attribute = attribute;
        }

        @Override
        JSONObject getBody() throws JSONException {
            // One key per request: key age with an integer attribute of 30 sends
            // {"attributes":{"age":{"type":"integer","value":30}}}.
            return json("attributes", new JSONObject().put(key, attribute.toJson()));
        }
    }

    static class RemoveAttributeRunnable extends RequestRunnable<Void> {
        RemoveAttributeRunnable(String key, ResponseHandler<Void> handler) {
            // The key is encoded into the path, so my key becomes /attributes/my%20key.
            super("DELETE", "/attributes/" + Uri.encode(key), handler);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    // Sessions and messages
    //-----------------------------------------------------------------------------------------------------------------------------

    /**
     * Posts the session's stored events, then clears the store.
     */
    static class PostSessionRunnable extends RequestRunnable<Void> {
        private final Session session;

        PostSessionRunnable(Session session) {
            super("POST", "/sessions", null);
            this.session = session;
        }

        @Override
        JSONObject getBody() {
            return session.toJson();
        }

        @Override
        Void parseResponse(JSONObject answer) {
            // Runs only after a 2xx answer, so a failed post leaves the stored events in place.
            Session.clearCache(session.getContext());
            return null;
        }
    }

    /**
     * Gives the next in-app message, or null when the server has none (204).
     */
    static class GetInAppMessageRunnable extends RequestRunnable<Message> {
        GetInAppMessageRunnable(ResponseHandler<Message> handler) {
            super("GET", "/in_app_message", handler);
        }

        @Override
        Message parseResponse(JSONObject answer) {
            // A 204 with an empty body becomes null instead of a message.
            return answer == null ? null : new Message(answer);
        }
    }

    static class GetMessageFromNotificationIdRunnable extends GetInAppMessageRunnable {
        private final String notificationId;

        GetMessageFromNotificationIdRunnable(String notificationId, ResponseHandler<Message> handler) {
            super(handler);
            this.notificationId = notificationId;
        }

        @Override
        String getPath(String deviceId) {
            // Replaces the whole path, dropping the inherited /in_app_message, but keeps the
            // inherited parsing.
            return "/devices/" + Uri.encode(deviceId) + "/notifications/" + Uri.encode(notificationId) + "/message";
        }
    }

    static class GetMessagesRunnable extends RequestRunnable<List<Message>> {
        GetMessagesRunnable(ResponseHandler<List<Message>> handler) {
            super("GET", "/messages", handler);
        }

        @Override
        List<Message> parseResponse(JSONObject answer) throws JSONException {
            // A messages array is required; without one this throws and the handler gets
            // onFailure.
            JSONArray array = answer.getJSONArray("messages");
            List<Message> messages = new ArrayList<Message>();
            for (int i = 0; i < array.length(); i++) {
                messages.add(new Message(array.getJSONObject(i)));
            }
            return messages;
        }
    }

    static class GetMessageUnreadCountRunnable extends RequestRunnable<Integer> {
        GetMessageUnreadCountRunnable() {
            super("GET", "/messages/unread_count", null);
        }

        @Override
        Integer parseResponse(JSONObject answer) throws JSONException {
            int count = answer.getInt("unread_count");
            // The count is stored for other readers, since no handler is attached.
            Message.setUnreadMessageCount(count);
            return count;
        }
    }

    static class PostMessagesMarkAsReadRunnable extends RequestRunnable<Void> {
        PostMessagesMarkAsReadRunnable(List<Message> messages, ResponseHandler<Void> handler) {
            super("POST", "/messages/read", handler);
            JSONArray ids = new JSONArray();
            for (Message message : messages) {
                // Null entries are skipped; an empty list sends {"message_ids":[]}.
                if (message != null) {
                    ids.put(message.getMessageID());
                }
            }
            body = json("message_ids", ids);
        }
    }

    static class DeleteMessageRunnable extends RequestRunnable<Void> {
        DeleteMessageRunnable(String messageId, ResponseHandler<Void> handler) {
            // The id is encoded as one path segment.
            super("DELETE", "/messages/" + Uri.encode(messageId), handler);
        }
    }
}
