/*
 * Shows the splash layout until StoryData reports that it is loaded, either at once or through the
 * load callback. It then hands the first-launch message and a hung-state check to StoryData's
 * executor and replaces itself with the story screen.
 */
package com.tordazo.lifelinebyit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tordazo.lifelineengine.DataLoadedCallbackListener;
import com.tordazo.lifelineengine.StoryData;

/**
 * The launcher: waits until the story and the save are loaded, starts the story on a first launch
 * and opens the story screen.
 */
public class SplashActivity extends Activity implements DataLoadedCallbackListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        StoryData storyData = StoryData.getInstance(this);
        if (storyData.isDataLoaded()) {
            openStory();
        } else {
            // Registered only while loading is still under way; onDestroy removes it, so a late
            // callback does not reach a finished activity.
            storyData.setDataCallbackListener(this);
        }
    }

    @Override
    public void execute() {
        // runOnUiThread starts the story on the main thread whichever thread calls back, and the
        // isFinishing check skips a second openStory once the first has already finished this
        // screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    openStory();
                }
            }
        });
    }

    /**
     * The story is started on StoryData's executor, where the choices and saves run too.
     */
    private void openStory() {
        final StoryData storyData = StoryData.getInstance(this);
        StoryData.runWithExecutor(new Runnable() {
            @Override
            public void run() {
                storyData.handleMessage("/firstLaunch/true");
                storyData.checkForHungState();
            }
        });
        // The story screen is started without waiting for the executor, so it may first show the
        // sequence as it was before the first-launch message ran.
        startActivity(new Intent(this, StoryActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        StoryData.getInstance(this).removeCallbackListener(this);
        super.onDestroy();
    }
}
