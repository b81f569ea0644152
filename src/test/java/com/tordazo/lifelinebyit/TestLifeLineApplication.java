/*
 * Resets everything the app holds outside its own objects before the real onCreate runs. That
 * includes the static singletons, the Otto bus's registered handlers, and the visible flag, so
 * super.onCreate builds from nothing. Tests also call onCreate directly in the middle of a run to
 * wipe the loaded story.
 */
package com.tordazo.lifelinebyit;

import com.squareup.otto.Bus;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.StoryData;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric takes this in place of LifeLineApplication. It plays the device's part: each test
 * starts in a new process, so the app's singletons start empty and no screen of an earlier test
 * listens on the bus, and every sound file plays for an hour.
 */
public class TestLifeLineApplication extends LifeLineApplication {
    @Override
    public void onCreate() {
        // Every data source reports 3_600_000 ms of length and no delay, so music keeps playing
        // throughout a test.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        clear(StoryData.class, "sSharedStoryData");
        clear(StoryDataPhone.class, "sInstance");
        clear(AudioEngine.class, "sInstance");
        try {
            // Otto's Bus keeps its subscribers in handlersByType. Clearing that map drops every
            // handler registered on the shared bus instance.
            Field handlers = Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(BusProvider.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Set before super.onCreate, so the app starts with no screen counted as visible.
        setActivityVisible(false);
        super.onCreate();
    }

    /**
     * Sets a static field to null. A missing field throws IllegalStateException, so a renamed
     * field fails every test at once.
     */
    private static void clear(Class<?> type, String field) {
        try {
            Field singleton = type.getDeclaredField(field);
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
