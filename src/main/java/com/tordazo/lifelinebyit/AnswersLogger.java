/*
 * Sends the engine's three kinds of report to Timber: custom events and level starts at info level
 * with a prefix, and exceptions at error level with their stack trace.
 */
package com.tordazo.lifelinebyit;

import com.tordazo.lifelineengine.Logger;

import timber.log.Timber;

/**
 * The engine's Logger. The analytics service it was named for is outside and not rebuilt here:
 * every event goes to Timber.
 */
public class AnswersLogger implements Logger {

    @Override
    public void logCustomEvent(String eventName) {
        Timber.i("event: %s", eventName);
    }

    @Override
    public void logException(Exception e) {
        Timber.e(e);
    }

    @Override
    public void logLevelStart(String levelName) {
        Timber.i("level start: %s", levelName);
    }
}
