/*
 * Turns a broadcast that carries a Message as JSON into a tap on that message. It reads the JSON
 * under Global.CARNIVAL_MESSAGE (the extra GcmIntentService fills), rebuilds the Message, logs a
 * session event for it and opens FakePhoneCallActivity or MessageActivity from the Activity given
 * to setActivity. Nothing happens when that Activity is gone, or when the JSON is missing or fails
 * to parse.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;

class InAppInteractionReceiver extends BroadcastReceiver{

    private static final String TAG = InAppInteractionReceiver.class.getSimpleName();

    /**
     * Held weakly so this receiver does not keep a finished Activity alive; it starts empty, so
     * onReceive does nothing until setActivity is called.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    /**
     * Returns this so the call can be chained where the receiver is created.
     */
    public InAppInteractionReceiver setActivity(final Activity activity){
        this.activity = new WeakReference<Activity>(activity);
        return this;
    }

    @Override
    public void onReceive(final Context context,final Intent intent){

        // Read once into a local so the Activity cannot be cleared between the null check and
        // startActivity.
        final Activity currentActivity = activity.get();

        if(currentActivity != null){
            String jsonMessage = intent.getStringExtra(Global.CARNIVAL_MESSAGE);
            Message message = null;
            if(!TextUtils.isEmpty(jsonMessage)){
                try {
                    // A JSONException is swallowed and leaves message null, which skips the rest
                    // of onReceive.
                    message = new Message(jsonMessage);
                } catch(JSONException e){
                }
            }
            if(message != null){

                // Open the fake call screen or the message screen for the tapped message.
                Intent startIntent;
                if (message.getType().equals(Message.TYPE_FAKE_CALL_MESSAGE)) {
                    startIntent = new Intent(currentActivity.getApplicationContext(),
                        FakePhoneCallActivity.class);

                    Bundle bundle = FakePhoneCallActivity.buildBundle(message);
                    startIntent.putExtras(bundle);

                }else {
                    startIntent = new Intent(currentActivity.getApplicationContext(),
                            MessageActivity.class);
                    startIntent.putExtra(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
                }

                // The tap is logged before the Activity starts, so it is recorded even if the new
                // screen fails to open.
                trackInAppMessageTap(message);

                currentActivity.startActivity(startIntent);

            }
        }

    }

    private void trackInAppMessageTap(final Message message){
        final SessionEvent sessionEvent = new SessionEvent("2003");
        sessionEvent.setMessageId(message.getMessageID());

        Carnival carnival = Carnival.getInstance();
        carnival.logEvent(sessionEvent);
    }

}
