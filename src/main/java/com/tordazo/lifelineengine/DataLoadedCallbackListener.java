/*
 * SplashActivity implements it and wraps execute in runOnUiThread.
 */
package com.tordazo.lifelineengine;

/**
 * Told when StoryData has finished loading.
 */
public interface DataLoadedCallbackListener {
    void execute();
}
