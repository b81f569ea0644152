/*
 * Tests the engine through StoryData after Host has launched the app. play() feeds answers to the
 * open prompt or the pending choice, and host.drain waits for each one to take effect. trail()
 * reduces the sequence to type, waypoint, category and decision, so runs in different languages
 * can be compared. The tests cover where play starts, rejecting options that are not offered,
 * rewinding with the variables of that time, save and restore through StorySaverService, replaying
 * in zh, and saving settings only when they change.
 */
package com.tordazo.lifelineengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.tordazo.lifelinebyit.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The engine's jobs, through StoryData as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class StoryDataTest {

    private Host host;
    private StoryData sd;
    private long launched;

    @Before
    public void launch() throws Exception {
        // Taken before launch, so the first entry's firetime can be checked to be at least one
        // second later.
        launched = System.currentTimeMillis();
        host = new Host().launch();
        sd = StoryData.getInstance(host.app);
    }

    /** Answers the open prompt or the pending choice with each step in turn. */
    private void play(String... steps) throws Exception {
        for (String step : steps) {
            // A textinput entry takes the step as typed text, keyed by its alertBody; any other
            // step is a waypoint name that must be accepted.
            if (last().markupText.contains("textinput")) {
                sd.setTextInput(step, last().alertBody);
            } else {
                assertNotNull(step, sd.triggerWayPoint(step));
            }
            host.drain();
        }
    }

    private LifeLineNotification last() {
        return sd.getSequence().get(sd.getSequence().size() - 1);
    }

    /** The story's course, whatever its language. */
    private List<String> trail() {
        List<String> trail = new ArrayList<>();
        for (LifeLineNotification n : sd.getSequence()) {
            // alertBody is left out so the trail stays the same when the language changes.
            trail.add(n.type + " " + n.waypoint + " " + n.category + " " + n.decision);
        }
        return trail;
    }

    private File file(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    @Test
    public void playStartsAtStartAndTakesOnlyAnOptionOfThePendingChoice() throws Exception {
        assertEquals("Start", sd.getSequence().get(0).waypoint);
        assertEquals("[Relay link established]", sd.getSequence().get(0).alertBody);
        assertTrue(sd.getSequence().get(0).firetime >= launched + 1000);
        play("Alex");
        // Index 5 is the player's reply to the naming prompt.
        assertEquals("My name is Alex.", sd.getSequence().get(5).alertBody);
        assertEquals("Alex", sd.getVariable("$playername"));
        assertEquals("Alex", sd.playerData.getPlayerName());
        int size = sd.getSequence().size();
        int logged = sd.playerData.getSimpleSequence().size();
        // damage_report is not an option of the pending choice, so the trigger returns null and
        // neither the sequence nor the simple log grows.
        assertNull(sd.triggerWayPoint("damage_report"));
        assertEquals(size, sd.getSequence().size());
        assertEquals(logged, sd.playerData.getSimpleSequence().size());
        assertNull(last().decision);
        long now = System.currentTimeMillis();
        play("check_damage");
        assertEquals("check_damage", sd.getSequence().get(size - 1).decision);
        assertEquals("check_damage", sd.getSequence().get(size).waypoint);
        // The reply's first line is due at least 2500 ms after the choice was made.
        assertTrue(sd.getSequence().get(size).firetime >= now + 2500);
    }

    @Test
    public void rewindReopensAChoiceWithTheVariablesOfItsTime() throws Exception {
        play("Alex", "look_for_crew", "1990", "no_thanks_to_email", "take_duct", "green:step_one");
        // Enough story time passes for the engine to count two days played.
        host.skip(9000);
        assertEquals(2, sd.daysPlayed());
        Pair<String, Integer>[] options = sd.rewindOptions();
        assertEquals(3, options.length);
        assertEquals("dialog_rewind_option_mission_choice", options[1].first);
        assertEquals("dialog_rewind_option_step_one", options[2].first);
        // Resetting to day 2 ends on a lifeline3 entry whose choice is open again, with $roll back
        // to "0".
        sd.resetToDay(2);
        assertEquals("lifeline3", last().category);
        assertNull(last().decision);
        assertEquals("0", sd.getVariable("$roll"));
        // The rewind option restores the variables as they were at that choice, including an empty
        // $log.
        sd.resetToWayPoint(options[1]);
        assertEquals("lifeline2", last().category);
        assertEquals("none", sd.getVariable("$path"));
        assertEquals("50", sd.getVariable("$darkness"));
        assertEquals(new ArrayList<>(), sd.getVariable("$log"));
        int size = sd.getSequence().size();
        // A stray entry added at the end is removed by checkForHungState, so the size is back to
        // its earlier value.
        sd.getSequence().add(new LifeLineNotification("stray", 0));
        sd.checkForHungState();
        assertEquals(size, sd.getSequence().size());
        // Index 0 restarts the story: six entries after draining, the default name, no $age and
        // one day played.
        sd.resetToIndex(0);
        host.drain();
        assertEquals(6, sd.getSequence().size());
        assertEquals("Start", sd.getSequence().get(0).waypoint);
        assertEquals("player", sd.getVariable("$playername"));
        assertNull(sd.getVariable("$age"));
        assertEquals(1, sd.daysPlayed());
    }

    @Test
    public void saveReplacesSaveBinWithAGoodTempFileAndARestartRestoresIt() throws Exception {
        play("Alex", "look_for_crew");
        // Only the save file remains, so the temporary file was renamed over it or removed.
        assertEquals(Arrays.asList(StoryData.SAVEFILE), Arrays.asList(host.app.getFilesDir().list()));
        List<String> trail = trail();
        Field shared = StoryData.class.getDeclaredField("sSharedStoryData");
        shared.setAccessible(true);
        // Clearing the singleton makes getInstance load a new instance from the save file.
        shared.set(null, null);
        StoryData before = sd;
        sd = StoryData.getInstance(host.app);
        host.run();
        assertNotSame(before, sd);
        assertEquals(trail, trail());
        assertEquals("Alex", sd.getVariable("$playername"));
        byte[] saved = Files.readAllBytes(file(StoryData.SAVEFILE).toPath());
        // A half-length copy is offered as the temp file. The service must leave the save file
        // byte for byte as it was.
        Files.write(file("temp_save1.bin").toPath(), Arrays.copyOf(saved, saved.length / 2));
        host.app.startService(new Intent(host.app, StorySaverService.class)
                .setData(Uri.parse("save")).putExtra("assetPath", "temp_save1.bin"));
        host.run();
        assertArrayEquals(saved, Files.readAllBytes(file(StoryData.SAVEFILE).toPath()));
    }

    @Test
    public void languageReplaysTheStoryInZhWithTheSameRandomPicksAndSaves() throws Exception {
        play("Alex", "look_for_crew", "1990", "no_thanks_to_email", "take_hatch", "green:step_one",
                "green:step_one", "green:step_one", "step_two", "valve_full");
        host.skip(9000);
        List<String> trail = trail();
        HashMap<String, Object> variables = new HashMap<>(sd.getVariables());
        int tea = 0;
        while (!sd.getSequence().get(tea).alertBody.contains("brought tea")) {
            tea++;
        }
        // Records which of the two random greetings was picked, as the zh text expected for the
        // same pick.
        String pick = sd.getSequence().get(tea).alertBody.startsWith("Rise") ? "该起床啦。" : "早上好。";
        StoryData.runWithExecutor(() -> sd.setLanguage("zh"));
        host.drain();
        assertEquals(trail, trail());
        assertEquals(variables, sd.getVariables());
        assertTrue(sd.getSequence().get(tea).alertBody.startsWith(pick));
        // The save file holds a serialized PlayerData, which must now carry the language and the
        // full sequence.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(StoryData.SAVEFILE)))) {
            PlayerData saved = (PlayerData) in.readObject();
            assertEquals("zh", saved.getLanguage());
            assertEquals(trail.size(), saved.getSequence().size());
        }
    }

    @Test
    public void settingsSaveOnlyWhenTheyChangeAndFontSizeFallsBackToTheLanguageTable() throws Exception {
        // Setters in the same order as the defaults array. Setting each default saves nothing;
        // flipping all seven gives seven saves.
        List<Consumer<Boolean>> setters = Arrays.asList(sd::setSoundState, sd::setMusicState,
                sd::setRewindEnabled, sd::setFastState, sd::setFastForwardEnabled,
                sd::setInboxStyleNotifications, sd::setSuperFast);
        boolean[] defaults = {true, true, true, false, false, true, false};
        for (int i = 0; i < defaults.length; i++) {
            setters.get(i).accept(defaults[i]);
        }
        assertEquals(0, saves());
        for (int i = 0; i < defaults.length; i++) {
            setters.get(i).accept(!defaults[i]);
        }
        assertEquals(7, saves());
        assertEquals(Arrays.asList(false, false, false, true, true, false, true), Arrays.asList(
                sd.getSoundState(), sd.getMusicState(), sd.getRewindEnabled(), sd.getFastState(),
                sd.getFastForwardEnabled(), sd.getInboxStyleNotifications(), sd.isSuperFast()));
        // Before any font size is saved, the language table supplies 16.
        assertEquals(16, Utils.loadFontSize(host.app));
        Utils.saveFontSize(20, host.app);
        assertEquals(20, Utils.loadFontSize(host.app));
    }

    /** The saves StoryData has asked StorySaverService for since the last count. */
    private int saves() throws Exception {
        // The latch runs last on StoryData's executor, so every save request queued before it has
        // been sent. The wait gives up after ten seconds.
        CountDownLatch done = new CountDownLatch(1);
        StoryData.runWithExecutor(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        int saves = 0;
        // Pops every started service intent and counts those with the data "save", so the next
        // count starts from zero.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            saves += "save".equals(intent.getDataString()) ? 1 : 0;
        }
        return saves;
    }
}
