package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;

/**
 * Implemented by the app to receive pushed messages; GcmIntentService creates it through its public
 * no-argument constructor. Returning true means the app handled the message and no notification is
 * posted.
 */
public interface CarnivalMessageListener {
    boolean onMessageReceived(Context context, Bundle bundle, Message message);
}
