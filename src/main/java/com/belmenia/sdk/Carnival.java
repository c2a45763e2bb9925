package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class Carnival implements RunnableExecutor {

    public static final String EXTRA_UNREAD_MESSAGE_COUNT = "UNREAD_MESSAGE_COUNT";
    public static final String ACTION_MESSAGE_COUNT_UPDATE = "com.belmenia.sdk.MESSAGE_COUNT_UPDATE";
    public static final String ACTION_MESSAGE_READ = "com.belmenia.sdk.MESSAGE_READ";
    public static final String EXTRA_MESSAGE_ID = "com.belmenia.sdk.MESSAGE_ID";
    public static final String EXTRA_MESSAGE_TYPE = "com.belmenia.sdk.MESSAGE_TYPE";
    protected static final String NOTIFICATION_ICON = "com.belmenia.sdk.NotificationIcon";
    private static Carnival instance;
    private String appKey;

    private ExecutorService executor;

    private Context applicationContext;
    private ActivityMessageReceiver carnivalMessageReceiver;
    private InAppInteractionReceiver inAppInteractionReceiver;
    private Class<? extends CarnivalMessageListener> onMessageReceivedListener;
    private int notificationIcon = 0;
    private OnInAppNotificationDisplayListener notificationDisplayListener;
    private SessionTracker sessionTracker;
    private HashMap<String, Message> messageCache = new HashMap<>();
    private boolean inAppNotificationsEnabled = true;

    private Carnival() {
    }

    @Override
    public void submit(Runnable runnable) {
        getExecutorQueue().submit(runnable);
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    // Init
    //-----------------------------------------------------------------------------------------------------------------------------

    protected static Carnival getInstance() {
        if (instance == null) {
            instance = new Carnival();
        }
        return instance;
    }

    protected static Carnival init(Context context, String appKey) {
        Carnival instance = Carnival.getInstance();
        instance.appKey = appKey;
        instance.applicationContext = context.getApplicationContext();
        instance.executor = Executors.newFixedThreadPool(1);
        instance.sessionTracker = new SessionTracker(instance);
        instance.carnivalMessageReceiver = new ActivityMessageReceiver();
        instance.inAppInteractionReceiver = new InAppInteractionReceiver();

        instance.sessionTracker.setLifecycleCallback(new SessionTracker.LifecycleCallback() {

            @Override
            public void onActivityPaused(Activity activity) {
                Carnival.getInstance().unregisterActivityReceivers(activity);

            }

            @Override
            public void onActivityStarted(Activity activity) {
                Carnival.getInstance().registerActivityReceivers(activity);
            }
        });

        return instance;
    }

    private void registerActivityReceivers(Activity activity) {
        if (activity != null) {
            IntentFilter messageIntentFilter = new IntentFilter(Global.CARNIVAL_MESSAGE_RECEIVED);
            activity.registerReceiver(carnivalMessageReceiver.setActivity(activity), messageIntentFilter);

            IntentFilter displayStreamIntentFilter = new IntentFilter(Global.CARNIVAL_DISPLAY_STREAM);
            activity.registerReceiver(inAppInteractionReceiver.setActivity(activity), displayStreamIntentFilter);
        }
    }

    private void unregisterActivityReceivers(Activity activity) {
        if (activity != null) {
            try {
                activity.unregisterReceiver(carnivalMessageReceiver);
                activity.unregisterReceiver(inAppInteractionReceiver);

            } catch (IllegalArgumentException e) {
                //Do nothing
            }
        }
    }

    protected ExecutorService getExecutorQueue() {
        if (this.executor == null) {
            throw new IllegalStateException("Carnival.init() Must be called first");
        }
        return this.executor;
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    // Setters
    //-----------------------------------------------------------------------------------------------------------------------------

    public static void setNotificationIcon(int iconID) {
        if (Carnival.getInstance().getApplicationContext() == null) {
            Carnival.getInstance().notificationIcon = iconID;
        } else {
            SharedPreferences.Editor prefsEditor = getNotificationPrefsEditor();
            prefsEditor.putInt(NOTIFICATION_ICON, iconID);
            prefsEditor.apply();
        }
    }

    public static void setNotificationResponder(Intent intent) {
        GcmIntentService.notificationResponder = intent;
    }

    /**
     * Set the Class object that will receive the message payload via CarnivalMessageListener
     *
     * @param listener - Class object that implements {@link CarnivalMessageListener}
     */
    public static void setMessageReceivedListener(Class<? extends CarnivalMessageListener> listener) {
        getInstance().onMessageReceivedListener = listener;
    }

    public static void setInAppNotificationsEnabled(boolean isEnabled) {
        boolean wasEnabled = getInstance().inAppNotificationsEnabled;

        // Set first: checkForNewMessages asks for messages only while they are enabled.
        Carnival.getInstance().inAppNotificationsEnabled = isEnabled;

        // Before startEngine there is no session tracker; the first activity start checks instead.
        if (!wasEnabled && isEnabled && getInstance().getSessionTracker() != null) {
            Carnival carnival = Carnival.getInstance();
            carnival.getSessionTracker().checkForNewMessages(carnival.getApplicationContext());
        }
    }

    protected static boolean isInAppNotificationsEnabled() {
        return Carnival.getInstance().inAppNotificationsEnabled;
    }

    /**
     * Main Initializer for the Engine.
     *
     * @param context - ApplicationContext
     * @param appKey  - Client Key Provided by Carnival Engineers
     */
    public static void startEngine(Context context, String appKey) {
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");
        if (appKey == null)
            throw new IllegalArgumentException("app key cannot be null");
        if (appKey.length() != 40)
            throw new IllegalArgumentException("app key has to be 40 characters long");

        final Carnival carnival = init(context.getApplicationContext(), appKey);

        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(carnival.sessionTracker);

        if (carnival.notificationIcon != 0) {
            SharedPreferences.Editor prefsEditor = getNotificationPrefsEditor();
            prefsEditor.putInt(NOTIFICATION_ICON, carnival.notificationIcon);
            prefsEditor.commit();
        }

        Runnable task = new RequestRunnable.StartEngineRunnable(context);
        carnival.getExecutorQueue().submit(task);
    }

    /**
     * Use this method if you want to handle Notifications Yourself
     *
     * @param listener - Interface listener that when implemented will receive the message payload {@link OnInAppNotificationDisplayListener}
     */
    public static void setOnInAppNotificationDisplayListener(OnInAppNotificationDisplayListener listener) {
        getInstance().notificationDisplayListener = listener;
    }

    protected static OnInAppNotificationDisplayListener getOnInAppNotificationDisplayListener() {
        return getInstance().notificationDisplayListener;
    }

    /**
     * Post a client Location to the Carnival Server
     *
     * @param location - Android Location object containing latitude/longitude values
     */
    public static void updateLocation(Location location) {
        Runnable task = new RequestRunnable.PostLocationRunnable(location);
        getInstance().getExecutorQueue().submit(task);
    }

    /**
     * Sets Whether to Enable/Disable the IP Tracking for the App Instance
     *
     * @param enabledGeoIp - boolean flag
     */
    public static void setGeoIpTrackingEnabled(final boolean enabledGeoIp) {

        Runnable task =
                new RequestRunnable.PutGeoIpEnabledRunnable(enabledGeoIp, null);

        getInstance().getExecutorQueue().submit(task);
    }


    /**
     * Use Your Own User Ids to get reference your subscriber
     *
     * @param userId          - Unique User ID
     * @param carnivalHandler - Interface for sending success/failure handlers
     */
    public static void setUserId(@Nullable final String userId, @Nullable final CarnivalHandler<Void> carnivalHandler) {

        Runnable task =
                new RequestRunnable.PutUserIdRunnable(userId, new RequestRunnable.ResponseHandler<Void>() {
                    @Override
                    public void onSuccess(int code, Void response) {
                        if (carnivalHandler != null) {
                            carnivalHandler.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(int code, Error error) {
                        if (carnivalHandler != null) {
                            carnivalHandler.onFailure(error);
                        }
                    }
                });

        getInstance().getExecutorQueue().submit(task);
    }

    /**
     * Get all Tags Associated with the Device.
     *
     * @param responseHandler - Interface for sending success/failure handlers
     * @see #getTagsWithResponse(TagsHandler)
     */
    public static void getTags(TagsHandler responseHandler) {
        Carnival.getTagsWithResponse(responseHandler);
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    // Device/User Calls
    //-----------------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the number of unread messages
     *
     * @return unread message count
     */
    public static int getUnreadMessageCount() {

        return Message.getUnreadMessageCount();
    }


    /**
     * Retrieves the Current Device ID from the Carnival Endpoint
     *
     * @param carnivalHandler - CarnivalHandler to receive the Response
     */
    public static void getDeviceId(@Nullable CarnivalHandler<String> carnivalHandler) {

        if (getInstance().applicationContext == null) {
            throw new IllegalStateException("getDeviceId() must be called after Carnival.startEngine()");
        }

        Runnable task = new RequestRunnable.GetDeviceRunnable(new RequestRunnable.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int code, Device response) {
                if (carnivalHandler != null) {
                    carnivalHandler.onSuccess(response.getDeviceId());
                }
            }

            @Override
            public void onFailure(int code, Error error) {
                if (carnivalHandler != null) {
                    carnivalHandler.onFailure(error);
                }
            }
        });

        getInstance().getExecutorQueue().submit(task);
    }

    public static void getMessages(@Nullable final MessagesHandler messagesHandler) {
        Runnable task = new RequestRunnable.GetMessagesRunnable(new RequestRunnable.ResponseHandler<List<Message>>() {
            @Override
            public void onSuccess(int code, List<Message> response) {

                // The cache is updated before notifying the caller.
                for (Message message : response) {
                    Carnival.getInstance().putCachedMessage(message);
                }

                if (messagesHandler != null) {
                    messagesHandler.onSuccess(new ArrayList<>(response));
                }
            }

            @Override
            public void onFailure(int code, Error error) {
                if (messagesHandler != null) {
                    messagesHandler.onFailure(error);
                }
            }
        });

        getInstance().getExecutorQueue().submit(task);
    }

    /**
     * Track a custom event.
     * @param value  - Arbitrary (non-null) string value
     *
     * Would assign Carnival as the event source.
     */
    public static void logEvent(@Nullable String value) {
        logEvent(EventSource.SOURCE_CARNIVAL, value);
    }

    /**
     * Track a custom event.
     * @param source A non-null value for the event source. Please consider using a custom EventSource class if you want to create different event sources
     * @param value  - Arbitrary (non-null) string value
     */
    public static void logEvent(@NonNull EventSource source, @Nullable String value) {
        if (!TextUtils.isEmpty(value)) {
            CustomEvent customEvent = new CustomEvent(source.getName(), value);

            Carnival.getInstance().logEvent(customEvent);
        }
    }

    public static void registerMessageImpression(CarnivalImpressionType impressionType, @Nullable Message message) {
        if (message != null) {
            SessionEvent impressionEvent = new SessionEvent(String.valueOf(impressionType.getCode()));
            impressionEvent.setMessageId(message.getMessageID());

            Carnival.getInstance().logEvent(impressionEvent);
        }
    }

    /**
     * Marks an individual Message as Read. Best practice is to call
     * {@link #setMessagesRead(List, MessagesReadHandler)}
     *
     * @param message  - Message Param
     * @param callback - success or failure callback
     * @see #setMessagesRead(List, MessagesReadHandler)
     */
    public static void setMessageRead(@Nullable Message message, @Nullable MessagesReadHandler callback) {

        List<Message> messages = new ArrayList<Message>();
        messages.add(message);

        setMessagesRead(messages, callback);
    }

    /**
     * Marks a List of Messages as Read
     *
     * @param messages - List&lt;Message&gt;
     * @param callback - callback to notify of success or failure
     * @see #setMessageRead(Message, MessagesReadHandler)
     */
    public static void setMessagesRead(@Nullable List<Message> messages, @Nullable MessagesReadHandler callback) {

        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (Message message : messages) {
            if (message != null) {
                message.setRead(true);
            }
        }

        Runnable runnable =
                new RequestRunnable.PostMessagesMarkAsReadRunnable(messages, new RequestRunnable.ResponseHandler<Void>() {
                    @Override
                    public void onSuccess(int code, Void response) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int code, Error error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                });
        getInstance().getExecutorQueue().submit(runnable);
    }

    public static void deleteMessage(@Nullable Message message, @Nullable MessageDeletedHandler handler) {
        if (message != null) {

            Runnable runnable = new RequestRunnable.DeleteMessageRunnable(message.getMessageID(), new RequestRunnable.ResponseHandler<Void>() {
                @Override
                public void onSuccess(int code, Void response) {
                    if (handler != null) {
                        handler.onSuccess();
                    }
                }

                @Override
                public void onFailure(int code, Error error) {
                    if (handler != null) {
                        handler.onFailure(error);
                    }
                }

            });
            getInstance().getExecutorQueue().submit(runnable);
        }
    }

    /**
     * Get all Tags Associated with the Device
     *
     * @param responseHandler - Interface for sending success/failure handlers
     */
    public static void getTagsWithResponse(TagsHandler responseHandler) {

        Runnable task = new RequestRunnable.GetTagsRunnable(new RequestRunnable.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int code, Device response) {
                if (responseHandler != null) {
                    responseHandler.onSuccess(response.getTags());
                }
            }

            @Override
            public void onFailure(int code, Error error) {
                if (responseHandler != null) {
                    responseHandler.onFailure(error);
                }
            }
        });

        getInstance().getExecutorQueue().submit(task);
    }

    /**
     * Update All tags across all sessions
     *
     * @param tags Tags to add
     * @param responseHandler - Interface for sending success/failure handlers
     */
    public static void setTagsWithResponse(List<String> tags, TagsHandler responseHandler) {
        Runnable task = new RequestRunnable.SetTagsRunnable(tags, new RequestRunnable.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int code, Device device) {
                if (responseHandler != null) {
                    responseHandler.onSuccess(device.getTags());
                }
            }

            @Override
            public void onFailure(int code, Error error) {
                if (responseHandler != null) {
                    responseHandler.onFailure(error);
                }
            }
        });

        getInstance().getExecutorQueue().submit(task);
    }

    /**
     * Update All tags across all sessions
     *
     * @param tags Tags to add
     */
    public static void setTags(List<String> tags) {
        setTagsWithResponse(tags, null);
    }

    public static void setAttribute(String key, String value) {
        setAttribute(key, value, null);
    }

    /**
     * Set String Attribute
     *
     * @param key          - Variable name
     * @param value        - String value object
     * @param attributesCB - success or failure callback
     */
    public static void setAttribute(String key, String value, @Nullable AttributesHandler attributesCB) {
        Device.Attribute attr = new Device.GenericAttribute<String>(value, String.class);
        submitAttribute(key, attr, attributesCB);
    }

    public static void setAttribute(String key, Integer value) {
        setAttribute(key, value, null);
    }

    /**
     * Set Integer Attribute
     *
     * @param key          - Variable name
     * @param value        - Integer Value object
     * @param attributesCB - success or failure callback
     */
    public static void setAttribute(String key, Integer value, @Nullable AttributesHandler attributesCB) {
        Device.Attribute attr = new Device.GenericAttribute<Integer>(value, Integer.class);
        submitAttribute(key, attr, attributesCB);
    }

    public static void setAttribute(String key, Float value) {
        setAttribute(key, value, null);
    }

    /**
     * Set Float Attribute
     *
     * @param key          - Variable name
     * @param value        - Float Value object
     * @param attributesCB - success or failure callback
     */
    public static void setAttribute(String key, Float value, @Nullable AttributesHandler attributesCB) {
        Device.Attribute attr = new Device.GenericAttribute<Float>(value, Float.class);
        submitAttribute(key, attr, attributesCB);
    }

    public static void setAttribute(String key, Date value) {
        setAttribute(key, value, null);
    }

    /**
     * Sets Carnival Date Attribute
     *
     * @param key          - Variable Name
     * @param value        - Date Value
     * @param attributesCB - success or failure callback
     */
    public static void setAttribute(String key, Date value, @Nullable AttributesHandler attributesCB) {
        Device.Attribute<Date> attr = new Device.DateAttribute(value);
        submitAttribute(key, attr, attributesCB);
    }

    //SET BOOLEAN--------------

    public static void setAttribute(String key, Boolean value) {
        setAttribute(key, value, null);
    }

    /**
     * Set Boolean Attribute
     *
     * @param key          - Variable name
     * @param value        - Boolean object
     * @param attributesCB - success or failure callback
     */
    public static void setAttribute(String key, Boolean value, @Nullable AttributesHandler attributesCB) {
        Device.Attribute attr = new Device.GenericAttribute<Boolean>(value, Boolean.class);
        submitAttribute(key, attr, attributesCB);
    }
    //----------------------

    //SET ARRAY ATTRIBUTE------------------

    public static void setAttribute(String key, ArrayList<?> value) {
        setAttribute(key, value, null);
    }

    /**
     * Defines Arrays of Values as Carnival Attribute. An empty list removes the attribute.
     *
     * @param key          - Name of Array
     * @param values       - ArrayList of either String,Integer,Float,Boolean,or dateType
     * @param attributesCB - success failure callback
     */
    public static void setAttribute(@NonNull String key, @NonNull ArrayList<?> values, @Nullable AttributesHandler attributesCB) {

        if (values.size() > 0) {
            Class clazz = values.get(0).getClass();

            if (String.class == clazz || Integer.class == clazz || Float.class == clazz || Date.class == clazz || Boolean.class == clazz) {
                Device.Attribute attr = new Device.ArrayAttribute(values, clazz);
                submitAttribute(key, attr, attributesCB);
            } else {
                throw new IllegalArgumentException("Array Attribute must be of type String, Integer, Float, Date, or Boolean");
            }
        } else {
            removeAttribute(key, attributesCB);
        }
    }

    //Helper
    private static void submitAttribute(String key, Device.Attribute attribute, AttributesHandler attributesCB) {
        Runnable runnable = new RequestRunnable.PutAttributesOnDeviceRunnable(key, attribute, new RequestRunnable.ResponseHandler<Device>() {
            @Override
            public void onSuccess(int code, Device device) {

                if (attributesCB != null) {
                    attributesCB.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, Error error) {
                if (attributesCB != null) {
                    attributesCB.onFailure(error);
                }
            }
        });

        getInstance().getExecutorQueue().submit(runnable);

    }
    //-----------------------

    public static void removeAttribute(String key) {
        removeAttribute(key, null);
    }

    /**
     * Remove Attribute
     *
     * @param key          - Variable Name
     * @param attributesCB - interface that receives message Success/Failure callback
     */
    public static void removeAttribute(String key, @Nullable AttributesHandler attributesCB) {

        Runnable runnable = new RequestRunnable.RemoveAttributeRunnable(key, new RequestRunnable.ResponseHandler<Void>() {
            @Override
            public void onSuccess(int code, Void response) {
                if (attributesCB != null) {
                    attributesCB.onSuccess();
                }
            }

            @Override
            public void onFailure(int code, Error error) {
                if (attributesCB != null) {
                    attributesCB.onFailure(error);
                }
            }
        });

        getInstance().getExecutorQueue().submit(runnable);
    }

//-----------------------------------------------------------------------------------------------------------------------------
// Helpers/Getters
//-----------------------------------------------------------------------------------------------------------------------------


    /**
     * Sets UniqueId for Device
     *
     * @param uniqueId - Unique Id
     */
    public static void setUniqueId(String uniqueId) {
        if (getInstance().getApplicationContext() == null) {
            //Engine not started yet: store it on a local Device.
            Device device = new Device();
            device.setUniqueId(uniqueId);
        } else {
            Runnable task =
                    new RequestRunnable.PutUniqueIdRunnable(uniqueId);

            getInstance().getExecutorQueue().submit(task);
        }
    }

    protected Class<? extends CarnivalMessageListener> getMessageReceivedListener() {
        return onMessageReceivedListener;
    }

    protected String getAppKey() {
        return appKey;
    }

    protected Context getApplicationContext() {
        return applicationContext;
    }

    protected void updateMessagesCache() {
        getMessages(null);     // This triggers the caching of messages.
    }

    public SessionTracker getSessionTracker() {
        return this.sessionTracker;
    }

    protected Message getCachedMessage(@Nullable String messageId) {
        return messageCache.get(messageId);
    }

    protected void putCachedMessage(Message message) {
        messageCache.put(message.getMessageID(), message);
    }

    protected Boolean isStarted() {
        return (getApplicationContext() != null);
    }

    //QUEUED EVENTS---

    protected void logEvent(Event event) {
        if (this.sessionTracker != null && event != null) {
            this.sessionTracker.putEvent(event, getApplicationContext());
        }
    }

    private static SharedPreferences.Editor getNotificationPrefsEditor() {
        SharedPreferences appSharedPrefs = getInstance().getApplicationContext().getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        return appSharedPrefs.edit();
    }


    protected static void stopEngine() {
        if (instance != null) {
            Carnival carnival = Carnival.getInstance();
            if (carnival.isQueueRunning()) {
                carnival.getExecutorQueue().shutdownNow();
            }

            Application applicationContext = (Application) Carnival.getInstance().getApplicationContext();
            if (applicationContext != null) {
                applicationContext.unregisterActivityLifecycleCallbacks(carnival.sessionTracker);
            }

            carnival.sessionTracker = null;
            instance = null;
            Device.clearCache();
        }
    }

    private boolean isQueueRunning() {
        return this.executor != null && !executor.isShutdown();
    }

    private static String debugInfo() {
        StringBuilder stringBuilder = new StringBuilder();
        Device device = Device.fromCache();
        Device tempDevice = new Device();

        try {
            stringBuilder.append("Endpoint: ").append(Global.getBaseURL()).append("\n")
                    .append("App ID: ").append(Carnival.getInstance().getAppKey()).append("\n")
                    .append("Project ID: ").append(GCMHelper.getGcmProjectId()).append("\n")
                    .append("Device ID: ").append((tempDevice.getDeviceId() != null ? tempDevice.getDeviceId() : "No Device ID")).append("\n")
                    .append("Device: ").append((device != null ? device.toJson().toString(2) : "No cached Device"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    //Just for debug
    private static void testInAppMessage(final Activity activity) {

        Message.Builder messageBuilder = new Message.Builder()
                .setTitle("Message Title")
                .setText("Message Body Text")
                .setImageURL("http://images.example/avatar/sample.png")
                .setMediaURL("http://images.example/avatar/sample.png");

        showInAppNotification(activity, messageBuilder.build());
    }

    /**
     * Shows the message over the activity; showing it registers an impression, and a tap asks for
     * the message's screen with a DISPLAY_STREAM broadcast.
     */
    protected static void showInAppNotification(final Activity activity, final Message message) {
        final Context context = activity.getApplicationContext();
        InAppNotification.Builder builder = new InAppNotification.Builder(activity);
        builder.setTitle(message.getTitle())
                .setText(message.getText())
                .setImageUrl(message.getImageURL())
                .setOnShowListener(new InAppNotification.OnShowListener() {
                    @Override
                    public void onShow(InAppNotification inAppNotification) {
                        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message);
                    }
                })
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Global.CARNIVAL_DISPLAY_STREAM);
                        i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
                        i.putExtra("com.carnivalmobile.messageId", message.getMessageID());
                        context.sendBroadcast(i);
                    }
                });

        builder.build().show();
    }

    private static Device getDevice() {
        return Device.fromCache();
    }
//-----------------------------------------------------------------------------------------------------------------------------
// Callback Interfaces
//-----------------------------------------------------------------------------------------------------------------------------

    public interface CarnivalHandler<T> {
        void onSuccess(T result);

        void onFailure(Error error);
    }

    public interface TagsHandler {
        void onSuccess(List<String> tags);

        void onFailure(Error error);
    }

    /**
     * Callback Interface that Registers On Server Response for Attribute Updates
     *
     * @see #removeAttribute(String key, AttributesHandler attributesCB)
     * @see #setAttribute(String key, String value, AttributesHandler attributesCB)
     * @see #setAttribute(String key, Integer value, AttributesHandler attributesCB)
     * @see #setAttribute(String key, Float value, AttributesHandler attributesCB)
     * @see #setAttribute(String attrName, Date value, AttributesHandler param2)
     * @see #setAttribute(String attrName, Boolean value, AttributesHandler param2)
     * @see #setAttribute(String attrName, ArrayList<?> value, AttributesHandler param2)
     */
    public interface AttributesHandler {
        //success callback if attribute update or removal has succeeded
        void onSuccess();

        void onFailure(Error error);
    }


    public interface MessagesHandler {
        void onSuccess(ArrayList<Message> messages);

        void onFailure(Error error);
    }

    /**
     * Callback Interface that reports onSuccess/onFailure for marking messages as read
     *
     * @see Carnival#setMessageRead(Message, MessagesReadHandler)
     * @see Carnival#setMessagesRead(List, MessagesReadHandler)
     */
    public interface MessagesReadHandler {
        void onSuccess();

        void onFailure(Error error);
    }

    public interface MessageDeletedHandler {
        void onSuccess();

        void onFailure(Error error);
    }

    public interface OnInAppNotificationDisplayListener {
        boolean shouldPresentInAppNotification(Message carnivalMessage);
    }
}
