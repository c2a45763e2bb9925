package com.belmenia.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.lang.reflect.Constructor;

/**
 * Handles Google Cloud Messages and posts notifications for them, either for a URL link or for a
 * Carnival Message.
 */
public final class GcmIntentService extends GcmListenerService {

  /**
   * Tag derived from the class name, distinct from the shared Global.LOG_TAG used by the log calls
   * in this class.
   */
  private static final String TAG = GcmIntentService.class.getSimpleName();
  private static final String DEFAULT_NOTIFICATION_ID = "123";
  protected static Intent notificationResponder = null;

  /**
   * Entry point for each downstream message. Empty bundles and heartbeats post nothing. A "_u" key
   * selects the URL-link path and takes precedence over looking up a message by notification ID.
   */
  @Override
  public final void onMessageReceived(String from, Bundle data) {

    if (!data.isEmpty()) {

      //If statement for discarding heartbeats, we do not need to process them.
      String heartbeat = data.getString("heartbeat");

      // A missing or empty heartbeat value, or any value other than "true" in any letter case, is
      // treated as a real message.
      if (TextUtils.isEmpty(heartbeat) || !heartbeat.equalsIgnoreCase("true")) {

        if (data.containsKey("_u")) {

          publishUrlLinkNotification(data);

        } else { // It's a Carnival message. Check for a NID & post the message.
          getMessageForNotification(data);
        }

      }
    }
  }

  /**
   * Hands the Message to the registered message listener, if any, and publishes it unless the
   * listener handled it.
   *
   * @param bundle bundle to pass into publishCarnivalMessage(bundle, message).
   * @param message to pass into publishCarnivalMessage(bundle, message).
   */
  private void onMessageReceived(@NonNull final Bundle bundle, @Nullable final Message message){
    // A new listener is created for every message through its public no-argument constructor. A
    // listener class without one fails here and is logged, and the message is then published as if
    // no listener were registered.
    Class<? extends CarnivalMessageListener> messageListenerClass = Carnival.getInstance().
        getMessageReceivedListener();

    CarnivalMessageListener listener = null;
    if(messageListenerClass != null){
      try {
        Constructor<? extends CarnivalMessageListener> constructor = messageListenerClass.getConstructor();
        listener = constructor.newInstance();
      }catch(Exception e){
        Log.e(Global.LOG_TAG, "Failed to instantiate message listener " + messageListenerClass.getCanonicalName() +
            ": " + e.getLocalizedMessage());
      }
    }
    if(listener != null){
      // A listener returning true suppresses the default notification; returning false still posts
      // it.
      boolean notificationHandled = listener.onMessageReceived(getApplicationContext(), bundle, message);
      if(!notificationHandled){
        publishCarnivalMessage(bundle, message);
      }
    } else {
      publishCarnivalMessage(bundle, message);
    }

  }

  /**
   * Requests the Message corresponding to the bundle's Notification ID and handles the result.
   */
  private void getMessageForNotification(@NonNull final Bundle bundle) {
    // Without a "_nid" extra the fixed default "123" is used, so all such messages share one
    // notification ID.
    final String notificationId = bundle.getString(Global.EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID);
    Runnable r = new RequestRunnable.GetMessageFromNotificationIdRunnable(notificationId,
        new RequestRunnable.ResponseHandler<Message>() {

              @Override
              public void onSuccess(int statusCode, final Message message) {
                // Fake call messages always bypass the listener and are posted directly. A null
                // message goes to the listener path.
                if (null != message && Message.TYPE_FAKE_CALL_MESSAGE.equals(message.getType())) {
                  publishCarnivalMessage(bundle, message);
                } else {
                  onMessageReceived(bundle, message);
                }

                // Broadcast the received message.
                if (message != null) {
                  Intent intent = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
                  // Limiting the broadcast to this app's package keeps other apps from receiving
                  // the message JSON.
                  intent.setPackage(getPackageName());
                  intent.putExtra(Global.CARNIVAL_MESSAGE , message.toJSON().toString());
                  sendBroadcast(intent);
                }
              }

              @Override
              public void onFailure(int statusCode, Error error) {
                // On failure the listener and the notification still run, with a null message.
                onMessageReceived(bundle, null);
              }
            });

    // Runs the request on the current thread rather than submitting it to an executor.
    r.run();
  }

  /**
   * Notification formatter. Sets text, title, icon, badge number and sound from the builder's
   * extras.
   *
   * @param builder NotificationCompat.Builder,
   * @return the formatted builder
   */
  @NonNull
  protected NotificationCompat.Builder formatNotification(
      @NonNull NotificationCompat.Builder builder) {

    // Everything is read from the builder's extras, so callers must add the message bundle first.
    // "alert" becomes both the collapsed text and the expanded big-text body, and the title is
    // always the app label.
    Bundle b = builder.getExtras();

    Context context = getApplicationContext();
    String message = (String) b.get("alert");
    String appName = getApplicationName(context);
    int icon = getNotificationIcon(context);

    builder.setAutoCancel(true);
    builder.setContentText(message);
    builder.setContentTitle(appName);
    builder.setSmallIcon(icon);
    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

    // The badge may arrive as a string or a number, so it is normalised through toString before
    // parsing.
    Object badge = b.get("badge");
    if (badge != null) {
      String badgeStr = badge.toString();
      builder.setNumber(Integer.parseInt(badgeStr));
    }

    AudioManager audioManager =
    (AudioManager) getSystemService(
        Context.AUDIO_SERVICE);

    // In silent or vibrate mode only vibrate and flash the lights.
    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
        || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
      // The ringer mode takes precedence. A "sound" extra is ignored entirely while the device is
      // silent or vibrating.
      builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
    } else if (b.containsKey("sound")) {
      String sound = b.getString(
              "sound");
      if ("default".equalsIgnoreCase(sound)) {
        // Accept the operating system default.
        builder.setDefaults(Notification.DEFAULT_ALL);
      } else {
        // Load the sound file from resources, otherwise treat it as a URI.
        int soundResourceId = getResources().getIdentifier(sound, "raw", getPackageName());
        if (soundResourceId != 0) {
          builder.setSound(
                  Uri.parse("android.resource://" + getPackageName() + "/" + soundResourceId));
        } else {
          builder.setSound(Uri.parse(sound));
        }
      }
    }
    return builder;
  }

  /**
   * Wraps the given Intent in a PendingIntent for use as the notification's content Intent.
   *
   * @param intent - the Intent set as the content Intent for the notification
   * @return The notification's content Intent as a PendingIntent, or as a TaskStack
   */
  @NonNull
  private PendingIntent pendingIntentForIntent(@NonNull Intent intent) {
    intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

    // The low 28 bits of the current time serve as the request code, which also keeps the value
    // non-negative after the cast. For example, 0x15F2A3B4C5D & 0xFFFFFFF = 0xA3B4C5D. Link
    // notifications posted in different milliseconds therefore get different request codes.
    int uniqueIdentifier = (int) (System.currentTimeMillis() & 0xfffffff);

    String className = null;
    ComponentName componentName = intent.getComponent();
    if (componentName != null) {
      className = componentName.getClassName();
    }

    PendingIntent contentPendingIntent;
    // Only MessageActivity and FakePhoneCallActivity get a back stack with the app's launch
    // activity beneath them; any other intent opens on its own.
    if (className != null && (className.equals(MessageActivity.class.getName()) ||
        className.equals(FakePhoneCallActivity.class.getName()))) {

      //Handle Pending Intents including MessageActivity or FakePhoneCallActivity
      contentPendingIntent = buildStack(getApplicationContext(), intent);

    } else {
      contentPendingIntent = PendingIntent
          .getActivity(getApplicationContext(), uniqueIdentifier, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return contentPendingIntent;
  }

  /**
   * Uses the Message sent via Carnival to post a Notification.
   *
   * @param bundle - the extras of the received message.
   * @param message - the message received from Carnival.
   */
  private void publishCarnivalMessage(@NonNull Bundle bundle, @Nullable Message message) {
    // The notification ID is the hash of the "_nid" string, so a repeat delivery of the same
    // "_nid" replaces the earlier notification. For example, "123".hashCode() = 49*961 + 50*31 +
    // 51 = 48690.
    int notificationID = bundle.getString(Global.EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID).hashCode();

    //Set up the Notification.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(getApplicationContext());
    // Extras must be added before formatNotification, which reads alert, badge and sound from
    // them.
    builder.addExtras(bundle);
    builder = formatNotification(builder);

    //Attach the Message to the Notification.
    CarnivalNotificationExtender carnivalExtender = new CarnivalNotificationExtender(getApplicationContext());
    carnivalExtender.setMessage(message);
    builder.extend(carnivalExtender);

    //Post the Notification.
    NotificationManager notificationManager = (NotificationManager) getApplicationContext()
        .getSystemService(NOTIFICATION_SERVICE);
    notificationManager.notify(notificationID, builder.build());
  }

  /**
   * Handles messages which have a URL to externally display.
   *
   * @param bundle - a Bundle of extras of the received message.
   */
  private void publishUrlLinkNotification(@NonNull Bundle bundle) {
    String url = bundle.getString("_u");
    int notificationID = bundle.getString(Global.EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID).hashCode();

    //Create a PendingIntent and set to launch the URL on click.
    Intent msgIntent = new Intent();
    msgIntent.setAction(Intent.ACTION_VIEW);
    msgIntent.setData(Uri.parse(url));

    //Set up the Notification.
    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(getApplicationContext());

    notificationBuilder.addExtras(bundle);
    notificationBuilder.setContentIntent(pendingIntentForIntent(msgIntent));
    // The return value is not needed because formatNotification modifies and returns the same
    // builder.
    formatNotification(notificationBuilder);

    //Post the Notification.
    NotificationManager notificationManager = (NotificationManager) getApplicationContext()
        .getSystemService(NOTIFICATION_SERVICE);
    notificationManager.notify(notificationID, notificationBuilder.build());
  }

  /**
   * Returns the app's launch intent with CLEAR_TOP and SINGLE_TOP, so an existing instance is
   * brought forward. Returns null when the app has no launch activity or the package lookup fails.
   */
  @Nullable
  private Intent getDefaultIntent(@NonNull Context context) {

    Intent launchIntent = null;

    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);

      if (launchIntent != null) {

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      }
    } catch (PackageManager.NameNotFoundException e) {
    }

    return launchIntent;
  }

  /**
   * Builds the TaskStack for the notification.
   *
   * @return the generated PendingIntent
   */
  @NonNull
  private PendingIntent buildStack(@NonNull Context context, @NonNull Intent contentIntent) {

    Intent activityIntent = getDefaultIntent(context);
    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
    if (activityIntent != null) {
      taskStackBuilder.addNextIntent(activityIntent);
    }
    // Request code is always 0 here, unlike the time-based code in pendingIntentForIntent.
    return taskStackBuilder.addNextIntent(contentIntent).getPendingIntent(0,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * @return the app.label, or a fallback String.
   */
  @NonNull
  private String getApplicationName(@NonNull Context context) {
    String appName;

    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      appName =
          String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
    } catch (PackageManager.NameNotFoundException e) {
      // Falls back to an empty notification title.
      appName = "";
    }

    return appName;
  }

  /**
   * @param context the application context to query SharedPreferences
   * @return the configured notification icon, the application icon, or a system fallback icon.
   */
  private int getNotificationIcon(@NonNull Context context){
    // Icon precedence: a nonzero id stored in preferences, then the application icon, then the
    // system warning icon. A value of 0 means "unset" at each step.
    SharedPreferences prefs =  context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
    int notificationIcon = prefs.getInt(Carnival.NOTIFICATION_ICON, 0);

    if(notificationIcon == 0){
      String packageName = getPackageName();
      PackageManager pm = getPackageManager();
      try {
        ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        notificationIcon = ai.icon;
      }catch(PackageManager.NameNotFoundException e){
        Log.e(Global.LOG_TAG, "Unable to get application icon for notification: " +
            e.getLocalizedMessage());
      }
    }

    if(notificationIcon == 0){
      notificationIcon = android.R.drawable.stat_sys_warning;
    }

    return notificationIcon;
  }
}
