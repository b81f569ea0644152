package com.tordazo.lifelinebyit;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric takes this in place of LifeLineApplication. It plays the device's part for media:
 * every sound file plays for two seconds.
 */
public class TestLifeLineApplication extends LifeLineApplication {
    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        super.onCreate();
    }
}
