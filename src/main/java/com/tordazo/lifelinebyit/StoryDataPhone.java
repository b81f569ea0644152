/*
 * A single app-wide helper for the engine's platform needs. scheduleNotifications turns each
 * future line that is not a CHOICE into an exact-time broadcast to NotificationScheduler, carrying
 * the line's text, category, wear text and a fresh number. The pending intents are kept so that
 * cancelAllAlarms can withdraw them all. mCurrentNotifications holds the inbox rows between
 * broadcasts, and the two forwarding methods pass notification actions to StoryData on its
 * executor.
 */
package com.tordazo.lifelinebyit;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tordazo.lifelineengine.EmailSenderInterface;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.NotificationSchedulerInterface;
import com.tordazo.lifelineengine.StoryData;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The phone's side of the engine: it sets an alarm for each line still to come, which
 * NotificationScheduler posts while the story screen is hidden, keeps the inbox rows between
 * broadcasts, and opens the mail app for <<sendemail>>.
 */
public class StoryDataPhone implements NotificationSchedulerInterface, EmailSenderInterface {

    private static StoryDataPhone sInstance;

    private final Context mContext;
    /**
     * Returned as the live list, so rows that callers add are the ones cancelAllNotifications
     * clears.
     */
    private final List<NotificationScheduler.NotificationUpdateObject> mCurrentNotifications = new ArrayList<>();
    private final List<PendingIntent> mAlarms = new ArrayList<>();
    /**
     * Starts at 1 and only grows for the life of the process, so every alarm gets a request code
     * and an action of its own.
     */
    private int mNextId = 1;

    private StoryDataPhone(Context context) {
        mContext = context;
    }

    public static synchronized StoryDataPhone getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StoryDataPhone(context.getApplicationContext());
        }
        return sInstance;
    }

    public List<NotificationScheduler.NotificationUpdateObject> getCurrentNotifications() {
        return mCurrentNotifications;
    }

    /**
     * Queued on StoryData's executor, so the calling thread never runs story logic itself and the
     * call follows anything already queued there.
     */
    public void triggerWayPointFromNotification(final String identifier) {
        StoryData.runWithExecutor(new Runnable() {
            @Override
            public void run() {
                StoryData.getInstance(mContext).triggerWayPoint(identifier);
            }
        });
    }

    public void setTextInput(final String input, final String tag) {
        StoryData.runWithExecutor(new Runnable() {
            @Override
            public void run() {
                StoryData.getInstance(mContext).setTextInput(input, tag);
            }
        });
    }

    /**
     * One alarm per line whose fire time is still to come; CHOICE rows are shown as the buttons of
     * the line before them. The action is the alarm's number, which NotificationScheduler tells a
     * message by.
     */
    @Override
    public synchronized void scheduleNotifications(List<LifeLineNotification> notifications) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        for (LifeLineNotification notification : notifications) {
            // Past lines are already on screen or due now, so they get no alarm; at now=1000, a
            // line at 1000 is skipped and a line at 1001 gets one.
            if (notification.firetime <= now || notification.alertBody.equals("CHOICE")) {
                continue;
            }
            int id = mNextId++;
            Intent intent = new Intent(mContext, NotificationScheduler.class);
            // A distinct action as well as a distinct request code keeps these intents from
            // comparing equal.
            intent.setAction(String.valueOf(id));
            intent.putExtra("message", notification.alertBody);
            intent.putExtra("identifier", notification.category);
            intent.putExtra("title", mContext.getString(R.string.app_name));
            intent.putExtra("wearBody", notification.wearBody);
            intent.putExtra("id", id);
            // With flags 0, an equal PendingIntent that already existed would be handed back with
            // its old extras; the fresh id keeps each alarm's extras its own.
            PendingIntent alarm = PendingIntent.getBroadcast(mContext, id, intent, 0);
            // RTC_WAKEUP uses the line's own epoch time and wakes the device when it falls due.
            alarmManager.set(AlarmManager.RTC_WAKEUP, notification.firetime, alarm);
            mAlarms.add(alarm);
        }
    }

    /**
     * The inbox rows go with the notifications that showed them.
     */
    @Override
    public void cancelAllNotifications() {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        mCurrentNotifications.clear();
    }

    @Override
    public synchronized void cancelAllAlarms() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Only alarms set by this instance since the last cancel are known here; the list is
        // emptied so that a later cancel does not repeat them.
        for (PendingIntent alarm : mAlarms) {
            alarmManager.cancel(alarm);
        }
        mAlarms.clear();
    }

    /**
     * The sign-up service that the story's <<sendemail>> stood for is outside: the mail app opens
     * addressed to the player.
     */
    @Override
    public void sendEmail(String address) {
        // mailto carries the address as the scheme-specific part; starting from the application
        // context needs FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no mail app installed, the request is only logged and the story carries on.
            Timber.e(e, "No mail app for %s", address);
        }
    }
}
