/*
 * Holds one message's fields and moves them between JSON, Parcel and a Builder. The JSON
 * constructor and toJSON use the same keys and date pattern, and the Parcel constructor reads
 * fields in the order writeToParcel writes them. A static unread count is shared by all instances:
 * getUnreadMessageCount queues a refresh and returns the cached value, and setUnreadMessageCount
 * stores a new value and sends a local broadcast when it changes.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a message that can be shown within the Carnival SDK. This can be an in-app or
 * notification message, and can represent Text, Image, Video, Link, Push or Fake Call Messages.
 */

public final class Message implements Comparable<Message>, Parcelable {

  /**
   * Lets a Message be passed through an Intent or Bundle; it delegates to the private Parcel
   * constructor.
   */
  public static final Creator<Message> CREATOR = new Creator<Message>() {
    @Override
    public Message createFromParcel(Parcel in) {
      return new Message(in);
    }

    @Override
    public Message[] newArray(int size) {
      return new Message[size];
    }
  };

  public static final String TYPE_FAKE_CALL_MESSAGE = "fake_call_message";
  public static final String TYPE_TEXT  = "text_message";
  public static final String TYPE_IMAGE = "image_message";
  public static final String TYPE_LINK  = "link_message";
  public static final String TYPE_VIDEO = "video_message";
  public static final String TYPE_PUSH = "push_message";

  /**
   * Process-wide cache for the unread count, read by getUnreadMessageCount and written only by
   * setUnreadMessageCount.
   */
  private static int unreadMessageCount = 0;

  private String title;
  private String messageID;
  private String text;
  private String appId;
  private String type;
  private String contentURL;
  private String imageURL;
  private String mediaURL;
  private boolean shareable;
  private String foregroundColour;
  private String backgroundColour;
  private boolean read;
  private ArrayList<String> notifications;
  private Date createdAt;
  private HashMap<String, String> attributes;

  /**
   * Defaults used by Builder(): empty title and text, TYPE_TEXT, an empty notification list and
   * attribute map, and the current time. read keeps its field default of false.
   */
  private Message() {
    title = "";
    messageID = null;
    text = "";
    appId = null;
    type = TYPE_TEXT;
    contentURL = null;
    imageURL = null;
    mediaURL = null;
    shareable = false;
    foregroundColour = null;
    backgroundColour = null;
    notifications = new ArrayList<>();
    createdAt = new Date();
    attributes = new HashMap<String, String>();
  }

  protected Message(String string) throws JSONException {
    this(new JSONObject(string));
  }

  /**
   * optString gives "" for missing keys, so these fields are never null here. attributes stays
   * null unless "custom" is an object.
   */
  protected Message(JSONObject object) {
    notifications = new ArrayList<>();
    title = object.optString("title");
    messageID = object.optString("id");

    // The isNull check keeps a JSON null text as "" instead of the string optString would give for
    // it.
    if (!object.isNull("text")) {
      text = object.optString("text");
    } else {
      text = "";
    }
    appId = object.optString("app_id");
    type = object.optString("type");
    contentURL = object.optString("url");
    imageURL = object.optString("card_image_url");
    mediaURL = object.optString("card_media_url");
    shareable = object.optBoolean("share", false);
    foregroundColour = object.optString("fg");
    backgroundColour = object.optString("bg");
    read = object.optBoolean("is_read");

     // setAttributes ignores null, so without a "custom" object attributes stays null; toJSON
     // checks for that.
     setAttributes(object.optJSONObject("custom"));

    String createdDate = object.optString("created_at");
    // The pattern has no zone, so the time is read in the device's default zone. A missing or
    // badly formed value (for example "") fails to parse and sets createdAt to the epoch, Date(0).
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    try {
      createdAt = formatter.parse(createdDate);
    } catch (ParseException e) {
      createdAt = new Date(0);
    }

    JSONArray jsonArray = object.optJSONArray("notifications");
    // The null check in the condition covers a missing "notifications" array; only each element's
    // "id" is kept.
    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
      JSONObject jsonObject = jsonArray.optJSONObject(i);
      String nid = jsonObject.optString("id");
      notifications.add(nid);
    }
  }

  /**
   * Writes the keys the JSON constructor reads, so new Message(toJSON()) rebuilds the message.
   * Milliseconds are lost, because created_at uses the same second-precision pattern. A
   * JSONException is only logged, and the object built up to that point is returned.
   */
  protected JSONObject toJSON() {

    JSONObject object = new JSONObject();

    try {

      JSONArray array = new JSONArray();
      object.put("title", title);
      object.put("id", messageID);
      object.put("text", text);
      object.put("app_id", appId);
      object.put("type", type);
      object.put("url", contentURL);
      object.put("card_image_url", imageURL);
      object.put("card_media_url", mediaURL);
      object.put("bg", backgroundColour);
      object.put("fg", foregroundColour);
      object.put("is_read", read);
      object.put("share", shareable);
      object.put("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(createdAt));

      JSONObject attributeJson = new JSONObject();

      if (attributes != null) {
        for (String key: attributes.keySet()) {
          attributeJson.put(key,attributes.get(key));
        }
      }
      object.put("custom", attributeJson);

      for (String id : notifications) {
        JSONObject json = new JSONObject();
        json.put("id", id);
        array.put(json);
      }
      object.put("notifications", array);
    } catch (JSONException e) {
      Log.e(Message.class.getSimpleName(), "Error building json: " + e.getLocalizedMessage());
    }

    return object;
  }

  /**
   * Must read in exactly the order writeToParcel writes; mediaURL comes before imageURL in both.
   * If the order changes on one side only, values land in the wrong fields.
   */
  private Message(Parcel in) {
    title = in.readString();
    messageID = in.readString();
    text = in.readString();
    appId = in.readString();
    type = in.readString();
    contentURL = in.readString();
    mediaURL = in.readString();
    imageURL = in.readString();
    foregroundColour = in.readString();
    backgroundColour = in.readString();
    // Booleans travel as one byte each: 1 for true, 0 for false.
    shareable = in.readByte() != 0;
    read = in.readByte() != 0;
    notifications = new ArrayList<>();
    in.readStringList(notifications);
    // Stored as epoch milliseconds, so unlike toJSON the full precision survives.
    createdAt = new Date(in.readLong());
    attributes = in.readHashMap(String.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(messageID);
    dest.writeString(text);
    dest.writeString(appId);
    dest.writeString(type);
    dest.writeString(contentURL);
    dest.writeString(mediaURL);
    dest.writeString(imageURL);
    dest.writeString(foregroundColour);
    dest.writeString(backgroundColour);
    dest.writeByte((byte) (shareable ? 1 : 0));
    dest.writeByte((byte) (read ? 1 : 0));
    dest.writeStringList(notifications);
    dest.writeLong(createdAt.getTime());
    dest.writeMap(attributes);
  }

  public String getTitle() {
    return title;
  }

  public String getMessageID() {
    return messageID;
  }

  public String getContentURL() {
    return contentURL;
  }

  public String getImageURL(){ return imageURL; }

  public String getText() {
    return text;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public String getType() {
    return type;
  }

  public String getMediaURL() {
    return mediaURL;
  }

  public boolean isShareable() {
    return shareable;
  }

  protected String getForegroundColour() {
    return foregroundColour;
  }

  protected String getBackgroundColour() {
    return backgroundColour;
  }

  public boolean isRead() {
    return read;
  }

  public HashMap<String,String> getAttributes(){return attributes;}

  protected void setRead(boolean read) {
    this.read = read;
  }

  /**
   * Returns the cached value at once, before the queued request runs. A caller sees a fresh count
   * only after setUnreadMessageCount has stored one.
   */
  protected static int getUnreadMessageCount() {

    Runnable r = new RequestRunnable.GetMessageUnreadCountRunnable();
    Carnival.getInstance().getExecutorQueue().submit(r);

    return unreadMessageCount;
  }

  /**
   * Broadcasts com.belmenia.sdk.MESSAGE_COUNT_UPDATE locally only when the count changes and an
   * application context exists. The cached value is updated either way.
   */
  protected static void setUnreadMessageCount(int unreadMessageCount) {

    Context context = Carnival.getInstance().getApplicationContext();

    // Example: with 3 cached, a new value of 3 sends nothing, and 5 sends a broadcast carrying 5.
    // If there is no context, the new value is cached without a broadcast, so a later call with
    // that same value sends nothing.
    if (Message.unreadMessageCount != unreadMessageCount && context != null) {

      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
      Intent intent = new Intent(Carnival.ACTION_MESSAGE_COUNT_UPDATE);
      intent.putExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, unreadMessageCount);
      localBroadcastManager.sendBroadcast(intent);
    }

    Message.unreadMessageCount = unreadMessageCount;
  }

  protected ArrayList<String> getNotifications() {
    return notifications;
  }

  /**
   * Orders messages from oldest to newest. If either date is null, the two compare as equal.
   */
  @Override
  public int compareTo(@NonNull Message another) {

    if (getCreatedAt() == null || another.getCreatedAt() == null) {
      return 0;
    }

    return getCreatedAt().compareTo(another.getCreatedAt());
  }

  /**
   * Equality is decided only by hashCode, so any two Messages with equal hashes count as equal.
   * Messages that differ only in attributes are equal as well.
   */
  @Override public boolean equals(Object o) {
    return o != null
        && o instanceof Message
        && (o == this || hashCode() == o.hashCode());
  }

  /**
   * Standard 17/31 combination over every field except attributes: null fields add 0, and booleans
   * add 1 or 0.
   */
  @Override public int hashCode() {
    int result = 17;
    result = 31 * result + (title == null ? 0 : title.hashCode());
    result = 31 * result + (messageID == null ? 0 : messageID.hashCode());
    result = 31 * result + (text == null ? 0 : text.hashCode());
    result = 31 * result + (appId == null ? 0 : appId.hashCode());
    result = 31 * result + (type == null ? 0 : type.hashCode());
    result = 31 * result + (contentURL == null ? 0 : contentURL.hashCode());
    result = 31 * result + (mediaURL == null ? 0 : mediaURL.hashCode());
    result = 31 * result + (imageURL == null ? 0 : imageURL.hashCode());
    result = 31 * result + (foregroundColour == null ? 0 : foregroundColour.hashCode());
    result = 31 * result + (backgroundColour == null ? 0 : backgroundColour.hashCode());
    result = 31 * result + (shareable ? 1 : 0);
    result = 31 * result + (read ? 1 : 0);
    result = 31 * result + (notifications == null ? 0 : notifications.hashCode());
    result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);

    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * A null argument leaves the current map as it is. Otherwise the map is replaced by a new one
   * holding each key's value as a string, and keys whose value getString rejects are skipped after
   * their stack trace is printed.
   */
  protected void setAttributes(JSONObject attributes){
    if(attributes != null){
      HashMap<String,String> attr = new HashMap<String, String>();
      Iterator<String> keys = attributes.keys();
      while(keys.hasNext()){
        String key = keys.next();
        try {
          attr.put(key,attributes.getString(key));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      this.attributes = attr;
    }
  }

  /**
   * Builder for constructing Message instances.
   */
  protected static class Builder {
    /**
     * The builder changes this single instance, and build returns that same object, so setter
     * calls made after build still change the message already returned.
     */
    Message message;

    public Builder() {
      message = new Message();
    }

    public Builder(JSONObject object){
      message = new Message(object);
    }

    public Builder(String string) throws JSONException {
      message = new Message(new JSONObject(string));
    }

    /**
     * Reads the same Parcel layout as CREATOR, through the private Parcel constructor.
     */
    public Builder(Parcel in) {
      message = new Message(in);
    }

    public Message build() {
      return message;
    }

    public Builder setTitle(String title) {
      this.message.title = title;
      return this;
    }

    public Builder setMessageID(String messageID) {
      this.message.messageID = messageID;
      return this;
    }

    public Builder setText(String text) {
      this.message.text = text;
      return this;
    }

    public Builder setAppId(String appId) {
      message.appId = appId;
      return this;
    }

    public Builder setType(String type) {
      this.message.type = type;
      return this;
    }

    public Builder setContentURL(String contentURL) {
      message.contentURL = contentURL;
      return this;
    }

    public Builder setMediaURL(String mediaURL) {
      message.mediaURL = mediaURL;
      return this;
    }

    public Builder setImageURL(String imageURL) {
      message.imageURL = imageURL;
      return this;
    }

    public Builder setForegroundColour(String foregroundColour) {
      message.foregroundColour = foregroundColour;
      return this;
    }

    public Builder setBackgroundColour(String backgroundColour) {
      message.backgroundColour = backgroundColour;
      return this;
    }

    public Builder setShareable(boolean shareable) {
      this.message.shareable = shareable;
      return this;
    }

    /**
     * Stores the given list itself, so later changes to that list show up in the message and in
     * toJSON.
     */
    public Builder setNotifications(ArrayList<String> notifications) {
      this.message.notifications = notifications;
      return this;
    }

    /**
     * A null date here makes writeToParcel fail on getTime, and compareTo treats the message as
     * equal to any other.
     */
    public Builder setCreatedAt(Date createdAt) {
      this.message.createdAt = createdAt;
      return this;
    }
  }
}
