/*
 * AnswersLogger implements it by writing to Timber; StoryData receives it through setLogger.
 */
package com.tordazo.lifelineengine;

/**
 * Where the engine and the app report events.
 */
public interface Logger {
    void logCustomEvent(String eventName);

    void logException(Exception e);

    void logLevelStart(String levelName);
}
