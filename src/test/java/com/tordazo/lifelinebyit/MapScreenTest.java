/*
 * Checks the map screen that opens when "Map" is tapped on the story screen. Its two labels and
 * two marker images follow the location variables that StoryData's PlayerData holds for Taylor and
 * T2. The first test sets those variables directly, reopens the map, and then taps the map base to
 * get back to the story with the music still playing. The second test reruns the application's
 * onCreate while the app is in the background, which clears the singletons the map depends on. It
 * then checks that the map finishes itself on resume.
 */
package com.tordazo.lifelinebyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordazo.lifelineengine.PlayerData;
import com.tordazo.lifelineengine.StoryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map as the player opens it from the story screen. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private Host host;

    private String text(int id) {
        // The cast means the id must name a TextView in whatever activity is currently on top.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private int marker(int id) {
        // Gets the resource id that the ImageView's drawable was created from, through
        // Robolectric's shadow, so a colour set as the image compares like a drawable (see
        // android.R.color.transparent below).
        return shadowOf(((ImageView) host.top().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theMapMarksWhereTaylorAndT2Are() throws Exception {
        host = new Host().launch();
        host.tap("Map");
        assertTrue(host.top() instanceof SchematicActivity);
        assertEquals("Taylor: 中心", text(R.id.map_tay_text));
        assertEquals("T2: 厨房", text(R.id.map_t2_text));
        assertEquals(R.drawable.map_tay_hub, marker(R.id.map_tay_image));
        assertEquals(R.drawable.map_t2_starboard2, marker(R.id.map_t2_image));
        host.back();
        assertTrue(host.top() instanceof StoryActivity);
        PlayerData player = StoryData.getInstance(host.app).playerData;
        // Putting both characters at the same value makes the map draw one shared marker on
        // Taylor's image and blank out T2's image.
        player.setVariable("$loctay", "green");
        player.setVariable("$loct2", "green");
        host.tap("Map");
        assertEquals(R.drawable.map_both_aft2, marker(R.id.map_tay_image));
        assertEquals(android.R.color.transparent, marker(R.id.map_t2_image));
        host.top().findViewById(R.id.map_base).performClick();
        // Lets the work queued by the click run, so the story screen is on top before the asserts.
        host.run();
        assertTrue(host.top() instanceof StoryActivity);
        assertTrue(AudioEngine.sharedInstance(host.app).mMediaPlayer.isPlaying());
    }

    @Test
    public void aMapWhoseStoryWasLostInTheBackgroundGoesBackToTheSplash() throws Exception {
        host = new Host().launch();
        host.tap("Map");
        Activity map = host.top();
        host.home();
        // Running onCreate again leaves the stored story empty, as it would be if the process had
        // died in the background. The map then has to notice this when it resumes.
        host.app.onCreate();
        host.resume();
        assertTrue(map.isFinishing());
        assertFalse(host.top() instanceof SchematicActivity);
    }
}
