/*
 * StoryDataPhone implements it: lines become exact-time alarms, and the two cancel methods clear
 * posted notifications and pending alarms separately.
 */
package com.tordazo.lifelineengine;

import java.util.List;

/**
 * Shows the story's lines and reminders at their fire times while the player is away.
 */
public interface NotificationSchedulerInterface {
    void scheduleNotifications(List<LifeLineNotification> notifications);

    void cancelAllNotifications();

    void cancelAllAlarms();
}
