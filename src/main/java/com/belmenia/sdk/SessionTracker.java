/*
 * Turns activity lifecycle callbacks into app sessions. stackCount counts started activities, so a
 * Session is created and started on the first start while firstAppOpen is set. It ends when the
 * count drops back to zero, either on the stop of an activity that is not finishing or on the
 * destroy of one that is. A configuration change sets isRotating on stop, so the matching start
 * neither counts nor opens a session. Each session start and end notifies sessionCallback and
 * submits a posting runnable to the executor, and putEvent routes events to the current session or
 * to a new one.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

class SessionTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = SessionTracker.class.getSimpleName();

    protected interface SessionCallback {
        void onSessionStarted(Session session);
        void onSessionEnded(Session session);
    }

    protected interface LifecycleCallback {
        void onActivityStarted(Activity activity);
        void onActivityPaused(Activity activity);
    }

    private LifecycleCallback lifecycleCallback;
    private SessionCallback sessionCallback;
    /**
     * Set by a stop caused by a configuration change and cleared by the next start, which then
     * skips counting.
     */
    private boolean isRotating = false;
    private boolean firstAppOpen = true;
    /**
     * Example: A starts (1), opens B (2), A stops (1), then Home stops B (0) and the session ends.
     */
    private int stackCount = 0;
    /**
     * Held weakly so tracking never keeps an activity alive; cleared on its pause and set again on
     * resume or start.
     */
    private WeakReference<Activity> currentActivity;
    private Session currentSession;
    private RunnableExecutor runnableExecutor;


    public SessionTracker(RunnableExecutor runnableExecutor) {
        this.runnableExecutor = runnableExecutor;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {} //no-op

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Reached when the last activity stopped while finishing, a case onActivityStopped leaves
        // alone, so the session ends here instead.
        if(stackCount == 0) {
            if(activity.isFinishing()) {
                if (currentSession != null) {
                    currentSession.end();

                    if (sessionCallback != null) {
                        sessionCallback.onSessionEnded(currentSession);
                    }

                    runnableExecutor.submit(new RequestRunnable.PostSessionRunnable(currentSession));
                    currentSession = null;
                }
                firstAppOpen = true;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only a pause of the tracked activity clears it; a pause of any other activity is
        // ignored.
        if(currentActivity != null && currentActivity.get() == activity) {
            if(lifecycleCallback != null) {
                lifecycleCallback.onActivityPaused(activity);
            }
            currentActivity = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(currentActivity == null || activity != currentActivity.get()) {
            currentActivity = new WeakReference<Activity>(activity);

            // A resume with no start before it follows a pause, which unregistered the receivers.
            if(lifecycleCallback != null) {
                lifecycleCallback.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {} //no-op

    @Override
    public void onActivityStarted(Activity activity) {
        if(currentActivity == null || activity != currentActivity.get()) {
            currentActivity = new WeakReference<Activity>(activity);
        }

        // Runs on every start, including the one that follows a rotation.
        if(lifecycleCallback != null) {
            lifecycleCallback.onActivityStarted(activity);
        }

        // Null when the launching intent has no such extra; when present it is attached to the new
        // session and the message check below is skipped.
        String notificationId = activity.getIntent().getStringExtra(Global.EXTRA_NOTIFICATION_ID);

        if(!isRotating) {

            if(firstAppOpen) {
                firstAppOpen = false;
                currentSession = new Session(activity.getApplicationContext(), notificationId);
                currentSession.start();

                if(sessionCallback != null) {
                    sessionCallback.onSessionStarted(currentSession);
                }

                if(notificationId == null) {
                    checkForNewMessages(activity.getApplicationContext());
                }

                // Posts the session right after its start event is stored; ending the session
                // posts it again.
                Runnable runnable = new RequestRunnable.PostSessionRunnable(currentSession);
                runnableExecutor.submit(runnable);
            }

            stackCount++;
        } else {
            isRotating = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

        // The stop of a rotating activity is balanced by skipping the next start, so stackCount
        // stays unchanged.
        if(activity.isChangingConfigurations()) {
            isRotating = true;
        } else {
            stackCount--;
            if (stackCount == 0) {

                // A finishing activity is left to onActivityDestroyed, which ends the session once
                // the count is zero.
                if(!activity.isFinishing()) {
                    if (currentSession != null) {
                        currentSession.end();

                        if (sessionCallback != null) {
                            sessionCallback.onSessionEnded(currentSession);
                        }

                        Runnable runnable = new RequestRunnable.PostSessionRunnable(currentSession);
                        runnableExecutor.submit(runnable);
                        currentSession = null;
                    }

                    firstAppOpen = true;
                }
            }
        }
    }

    public void putEvent(Event event, Context context) {

        // With no active session, the event goes into a fresh Session with its own hash and is
        // posted at once; that Session reads the same stored set as every other. Event subclasses
        // other than the two checked are not stored.
        if(currentSession == null) {
            Session session = new Session(context);
            if(event instanceof SessionEvent) {
                session.addEvent((SessionEvent)event);
            } else if(event instanceof CustomEvent) {
                session.addEvent((CustomEvent)event);
            }
            Runnable runnable = new RequestRunnable.PostSessionRunnable(session);
            runnableExecutor.submit(runnable);

        } else {
            if(event instanceof SessionEvent) {
                currentSession.addEvent((SessionEvent)event);
            } else if(event instanceof CustomEvent) {
                currentSession.addEvent((CustomEvent)event);
            }
        }
    }

    public void checkForNewMessages(final Context context) {

        // Runs only while in-app notifications are enabled; the request itself runs on the
        // executor.
        if(Carnival.isInAppNotificationsEnabled()) {
            Runnable runnable = new RequestRunnable.GetInAppMessageRunnable
                    (new RequestRunnable.ResponseHandler<Message>() {

                        @Override
                        public void onSuccess(int statusCode, Message message) {
                            // A null message means there is nothing to deliver; otherwise its JSON
                            // text is broadcast through the application context.
                            if(message != null) {
                                Intent i = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
                                i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
                                context.sendBroadcast(i);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Error error) {

                        }
                    });

            runnableExecutor.submit(runnable);
        }
    }

    protected final String getSessionHash() {
        // Null between sessions, for example after the last activity stopped.
        return currentSession != null ? currentSession.getSessionHash() : null;
    }

    protected void setCurrentSession(Session session) {
        currentSession = session;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public SessionTracker setLifecycleCallback(LifecycleCallback lifecycleCallback) {
        this.lifecycleCallback = lifecycleCallback;
        return this;
    }
}
