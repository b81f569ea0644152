/*
 * Runs once per process before any screen and wires the engine's StoryData to Timber-backed
 * logging, to the phone helper for notifications and mail, and to the shared audio engine.
 */
package com.tordazo.lifelinebyit;

import android.app.Application;

import com.tordazo.lifelineengine.StoryData;

import timber.log.Timber;

/**
 * Joins the engine to the app: its logger, notification scheduler, e-mail sender and audio engine.
 */
public class LifeLineApplication extends Application {

    private static boolean sActivityVisible;

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    static void setActivityVisible(boolean visible) {
        sActivityVisible = visible;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Planting only when no tree exists keeps a second onCreate, as the test host's restart
        // makes, from logging every line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        StoryData storyData = StoryData.getInstance(this);
        StoryDataPhone phone = StoryDataPhone.getInstance(this);
        storyData.setLogger(new AnswersLogger());
        storyData.setNotificationScheduler(phone);
        storyData.setEmailSenderInterface(phone);
        storyData.setAudioEngineListener(AudioEngine.sharedInstance(this));
    }
}
