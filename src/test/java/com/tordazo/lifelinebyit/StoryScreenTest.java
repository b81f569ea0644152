/*
 * Plays the story screen through Host the way a player would. Before each test, a fresh Host
 * launches and the test takes the StoryData singleton. The helpers find list rows by their text,
 * check each row's colour, font and bubble, and answer the naming prompt. The tests cover speaker
 * styles, choice buttons, the name and year dialogs, rewinding a made choice after confirmation,
 * game over, and how sound and music follow the settings.
 */
package com.tordazo.lifelinebyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

/** The story screen as the player reads and plays it. */
@RunWith(RobolectricTestRunner.class)
public class StoryScreenTest {

    private Host host;
    private StoryData story;

    @Before
    public void launch() throws Exception {
        host = new Host().launch();
        story = StoryData.getInstance(host.app);
    }

    private String last() {
        // Host.rows gives the visible row texts, so the list must hold at least one row.
        List<String> rows = host.rows();
        return rows.get(rows.size() - 1);
    }

    private View row(String text) {
        ListView list = host.top().findViewById(R.id.story_list);
        int i = 0;
        // Keeps scanning until an item's alertBody contains the text, so the text must be in the
        // list.
        while (!((LifeLineNotification) list.getAdapter().getItem(i)).alertBody.contains(text)) {
            i++;
        }
        // A null convertView makes the adapter build a fresh row, independent of which rows are
        // currently on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private TextView assertRow(String text, String colour, String font, int bubble) {
        View row = row(text);
        TextView title = row.findViewById(R.id.title);
        assertEquals(Color.parseColor(colour), title.getCurrentTextColor());
        // Robolectric's legacy typeface shadow exposes the family name, so the check is a
        // substring match on it.
        ShadowLegacyTypeface typeface = Shadow.extract(title.getTypeface());
        assertTrue(typeface.getFontDescription().getFamilyName().contains(font));
        ImageView background = row.findViewById(R.id.textBackground);
        assertEquals(bubble, shadowOf(background.getDrawable()).getCreatedFromResId());
        return title;
    }

    private void enterName(String name) throws Exception {
        host.tap("My name is");
        host.type(name);
        host.tap("OK");
    }

    private void name() throws Exception {
        // The first skip lets the naming prompt appear, and the last one lets the lines after the
        // name play up to the first choice.
        host.skip(30);
        enterName("Alex");
        host.skip(60);
    }

    @Test
    public void rowsShowTheSpeakersAsTheirTimeComes() throws Exception {
        int shown = host.rows().size();
        // Right after launch, the last row is "..." until the first line is due.
        assertEquals("...", last());
        host.skip(30);
        assertTrue(host.rows().size() > shown);
        // Jumping to crew_found brings in rows from several speakers, each styled differently.
        StoryData.runWithExecutor(() -> story.triggerWayPoint("crew_found", true));
        host.skip(60);
        // A bracketed row is centred and has no bubble; its image is transparent.
        TextView bracketed = assertRow("[Relay", "#7b935f", "RobotoMono", android.R.color.transparent);
        assertEquals(Gravity.CENTER, bracketed.getGravity());
        assertRow("Hello. I am", "#936c5b", "RobotoMono", R.drawable.dialog_background_blank);
        assertRow("but first I need", "#936c5b", "RobotoMono", R.drawable.dialog_background_orange);
        assertRow("T2! Good", "#5a88a0", "Futura", R.drawable.dialog_background_blue);
        assertRow("Beep.", "#7b935f", "Prompt", R.drawable.dialog_background_green);
    }

    @Test
    public void aChoiceButtonTriggersItsWaypoint() throws Exception {
        name();
        host.tap("Check on the sleepers");
        host.skip(5);
        assertTrue(host.rows().contains("[Check the crew]"));
        assertTrue(host.rows().contains("You're right. The rest pods are past the galley. Going now."));
    }

    @Test
    public void aChoiceRowTakesOnlyItsFirstTap() throws Exception {
        name();
        ListView list = host.top().findViewById(R.id.story_list);
        // After name(), the choice row is the last child in the list.
        View choice = list.getChildAt(list.getChildCount() - 1);
        assertTrue(choice.findViewById(R.id.buttonchoice1).performClick());
        // The other button is tapped while the row fades out.
        assertFalse(choice.findViewById(R.id.buttonchoice2).performClick());
        // Waits in real time for the fade out to end before letting story time pass.
        Thread.sleep(1600);
        host.skip(5);
        assertTrue(host.rows().contains("[Check the crew]"));
    }

    @Test
    public void theNameDialogStoresTheName() throws Exception {
        host.skip(30);
        host.tap("My name is");
        host.type("Alex");
        // Cancel leaves the prompt open and the name at its default, "player".
        host.tap("Cancel");
        assertEquals("[My name is: <tap>]", last());
        assertEquals("player", story.getVariable("$playername"));
        enterName("Alex");
        host.skip(10);
        assertEquals("Alex", story.getVariable("$playername"));
        assertEquals("Alex", story.playerData.getPlayerName());
        assertTrue(host.rows().contains("[My name is Alex.]"));
        assertTrue(host.rows().contains("Thank you, Alex. Opening the crew channel now."));
    }

    private void answerYear(int year) throws Exception {
        host.tap("Find out what broke");
        host.skip(60);
        host.tap("I was born in");
        host.year(year);
        host.tap("OK");
        host.skip(60);
    }

    @Test
    public void theYearPickerSendsTheYear() throws Exception {
        name();
        answerYear(1990);
        assertTrue(host.rows().contains("[I was born in 1990.]"));
        // indexOfWayPoint returns -1 when the waypoint is not in the sequence. A year of 1990
        // leads to enter_email; tapping the answered row and confirming reopens the prompt.
        assertTrue(story.indexOfWayPoint("enter_email") > 0);
        host.tap("I was born in 1990");
        host.tap("OK");
        answerYear(2010);
        assertTrue(story.indexOfWayPoint("under_age") > 0);
        // Answering 2010 after rewinding replaces the path: under_age appears and enter_email is
        // gone.
        assertEquals(-1, story.indexOfWayPoint("enter_email"));
    }

    @Test
    public void aMadeChoiceRewindsAfterConfirmation() throws Exception {
        // With rewind enabled, tapping an answered choice asks first. Cancel keeps the answer, and
        // OK reopens the choice with both options.
        story.setRewindEnabled(true);
        name();
        host.tap("Check on the sleepers");
        host.tap("Check the crew");
        assertTrue(host.dialog() instanceof AlertDialog);
        host.tap("Cancel");
        assertTrue(host.rows().contains("[Check the crew]"));
        host.tap("Check the crew");
        host.tap("OK");
        assertEquals("[Check on the sleepers first. People before machines.]"
                + " [Find out what broke. You cannot fix what you cannot see.]", last());
        host.tap("Find out what broke");
        assertTrue(host.rows().contains("[Check the damage]"));
    }

    @Test
    public void aResponseThatNoChoiceLedToRewindsToTheStart() throws Exception {
        story.setRewindEnabled(true);
        host.skip(30);
        enterName("Alex");
        host.skip(3);
        // The name row came from a prompt, not a choice, so confirming the rewind goes back to the
        // start and the naming prompt plays again.
        host.tap("My name is Alex");
        host.tap("OK");
        host.skip(30);
        assertEquals("[My name is: <tap>]", last());
        enterName("Lee");
        host.skip(10);
        assertTrue(host.rows().contains("Thank you, Lee. Opening the crew channel now."));
    }

    @Test
    public void aRewoundChoiceIsStillOpenAfterANewStart() throws Exception {
        story.setRewindEnabled(true);
        name();
        host.tap("Find out what broke");
        host.tap("Check the damage");
        host.tap("OK");
        String choice = last();
        // The reopened choice must still be the last row after a restart.
        host = host.restart();
        host.skip(60);
        assertEquals(choice, last());
    }

    @Test
    public void gameOverOffersToStartOver() throws Exception {
        StoryData.runWithExecutor(() -> story.triggerWayPoint("ending", true));
        host.skip(600);
        assertEquals("[Game over]", last());
        host.tap("Game over");
        // The game-over dialog is a list, and its first entry starts the story over.
        assertEquals("Start over", ((AlertDialog) host.dialog()).getListView().getAdapter().getItem(0));
        host.tap("Start over");
        host.skip(30);
        assertEquals("[Relay link established]", host.rows().get(0));
        assertEquals("[My name is: <tap>]", last());
    }

    @Test
    public void musicAndSoundFollowTheSettings() throws Exception {
        AudioEngine audio = AudioEngine.sharedInstance(host.app);
        assertTrue(audio.mMediaPlayer.isPlaying());
        // The sound pool is private, so reflection reaches it to read its Robolectric shadow.
        Field pool = AudioEngine.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(audio));
        sounds.clearPlayed();
        story.setSoundState(false);
        host.skip(5);
        assertFalse(sounds.wasResourcePlayed(R.raw.message_incoming_a));
        int shown = host.rows().size();
        story.setSoundState(true);
        host.skip(30);
        // Each new line sounds once; the silent name row takes the spinner's place.
        int played = sounds.getResourcePlaybacks(R.raw.message_incoming_a).size();
        // One playback per new row, so the count of sounds equals the count of rows added.
        assertEquals(host.rows().size() - shown, played);
        // Pausing stops the music. With music turned off, resuming must not start it again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.top());
        assertFalse(audio.mMediaPlayer.isPlaying());
        story.setMusicState(false);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.top());
        assertFalse(audio.mMediaPlayer.isPlaying());
    }
}
