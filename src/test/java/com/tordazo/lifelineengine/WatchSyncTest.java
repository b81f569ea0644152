/*
 * Tests of the watch link and of sequence syncing. Commands reach StoryEngineListenerService as
 * MessageEvents that carry only a path, and the tests then check StoryData's sequence, variables,
 * settings, scheduled alarms and log. The helpers build state in stages: loaded waits until the
 * save is read, atChoice starts the story at Start and answers the name prompt, and last and told
 * read the sequence. The asset tests round-trip the simple sequence and merge another device's
 * sequence with updateSimpleSequence.
 */
package com.tordazo.lifelineengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.gson.Gson;
import com.tordazo.lifelinebyit.Host;
import com.tordazo.lifelinebyit.StoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {

    /**
     * A new instance is built per test, and create() runs the service's onCreate before any
     * message is sent.
     */
    private final StoryEngineListenerService service = Robolectric.buildService(StoryEngineListenerService.class).create().get();

    private void send(String path) {
        // The event has no data and always names the source "watch", so every command and its
        // argument must be packed into the path, as in /resetToIndex/5.
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() {
                return 0;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return null;
            }

            public String getSourceNodeId() {
                return "watch";
            }
        });
    }

    /** The save is loaded; no story yet. */
    private StoryData loaded() throws Exception {
        Host host = new Host();
        StoryData story = StoryData.getInstance(host.app);
        // Lets the host run pending work up to 40 times until isDataLoaded turns true. After that
        // it returns the story whether or not it has loaded.
        for (int i = 0; i < 40 && !story.isDataLoaded(); i++) {
            host.waitFor(0);
        }
        return story;
    }

    /** The story is under way, at the first choice. */
    private StoryData atChoice() throws Exception {
        StoryData story = loaded();
        story.triggerWayPoint("Start");
        // Start ends on the name's text-input line. Answering it with Alex, together with that
        // line's body, leaves the first choice as the last entry.
        story.setTextInput("Alex", last(story).alertBody);
        return story;
    }

    private static LifeLineNotification last(StoryData story) {
        return story.getSequence().get(story.getSequence().size() - 1);
    }

    /**
     * Prefix match over the whole sequence, so lines whose bodies end in substituted text still
     * match.
     */
    private static boolean told(StoryData story, String line) {
        for (LifeLineNotification n : story.getSequence()) {
            if (n.alertBody.startsWith(line)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstLaunchStartsAnEmptyStoryOnly() throws Exception {
        StoryData story = loaded();
        send("/firstLaunch/x");
        assertEquals("[Relay link established]", story.getSequence().get(0).alertBody);
        List<LifeLineNotification> before = new ArrayList<>(story.getSequence());
        send("/firstLaunch/x");
        // A second first-launch on a story already begun leaves the sequence unchanged.
        assertEquals(before, story.getSequence());
    }

    @Test
    public void watchAnswersRewindsAndRestarts() throws Exception {
        StoryData story = atChoice();
        // This index is the pending choice, which the later resetToIndex calls rewind to.
        int choice = story.getSequence().size() - 1;
        send("/triggerWayPoint/check_damage");
        assertEquals("check_damage", story.getSequence().get(choice).decision);
        assertTrue(told(story, "Okay. Pulling up the damage board"));
        send("/resetToIndex/" + choice);
        // Rewinding to the choice keeps it as the last entry, with its decision cleared.
        assertEquals(choice + 1, story.getSequence().size());
        assertNull(last(story).decision);
        send("/resetToDay/1");
        assertEquals("player", story.getVariable("$playername"));
        // Day 1 resets the name to "player" and brings back the name prompt.
        assertTrue(last(story).alertBody.startsWith("My name is <<textinput"));
    }

    @Test
    public void anAnswerThePendingChoiceDoesNotOfferKeepsItsAlarms() throws Exception {
        StoryData story = atChoice();
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        int pending = alarms.getScheduledAlarms().size();
        send("/triggerWayPoint/give_email");
        assertNull(last(story).decision);
        // give_email is not one of this choice's answers, so the decision stays null and no alarm
        // is added or cancelled.
        assertEquals(pending, alarms.getScheduledAlarms().size());
    }

    @Test
    public void watchSettingsApplyAndWatchLaunchIsLogged() throws Exception {
        StoryData story = loaded();
        send("/setFast/true");
        send("/setFastEnabled/true");
        send("/setRewindEnabled/false");
        // A path without the leading slash is only logged, as "event: watchLaunch".
        send("watchLaunch");
        assertTrue(story.getFastState());
        assertTrue(story.getFastForwardEnabled());
        assertFalse(story.getRewindEnabled());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("event: watchLaunch")));
    }

    @Test
    public void simpleSequenceAssetReadsBackTheSameNodes() throws Exception {
        StoryData story = atChoice();
        // Asset.getData() of older Play Services is zza() in 17.1.0.
        byte[] data = story.getSimpleSequenceAsset().zza();
        List<SimpleSequenceNode> read = story.parseSimpleSequenceAsset(new ByteArrayInputStream(data));
        // Comparing the Gson JSON of both lists checks every serialized field of every node.
        assertEquals(new Gson().toJson(story.playerData.getSimpleSequence()), new Gson().toJson(read));
        // The name's node has no waypoint.
        assertEquals(story.playerData.getSimpleSequence(), read);
    }

    @Test
    public void otherNodesSequenceReplaysWhatGoesFurtherAndRewindsWhereItDiffers() throws Exception {
        StoryData story = atChoice();
        int choice = story.getSequence().size() - 1;
        story.triggerWayPoint("look_for_crew");
        story.setTextInput("1980", last(story).alertBody);
        // Snapshot of the further-along run (look_for_crew, then age 1980), used as the other
        // device's sequence.
        ArrayList<SimpleSequenceNode> other = new ArrayList<>(story.playerData.getSimpleSequence());
        story.resetToIndex(choice);
        story.updateSimpleSequence(other);
        // The local sequence is a prefix of the other one, so the update replays the rest,
        // including the age answer.
        assertEquals("1980", story.getVariable("$age"));
        assertTrue(told(story, "Thank you. Your record is complete."));
        story.resetToIndex(choice);
        story.triggerWayPoint("check_damage");
        story.updateSimpleSequence(other);
        // Here the local sequence took check_damage at the choice, so the update rewinds to that
        // point and follows the other one instead.
        assertEquals("look_for_crew", story.getSequence().get(choice).decision);
        assertTrue(told(story, "Thank you. Your record is complete."));
        assertFalse(told(story, "Okay. Pulling up the damage board"));
    }

    @Test
    public void withoutPlayServicesTheStoryLoadsAndStarts() throws Exception {
        // launch() brings up the app's activities, and the story must load and show its opening
        // line with no Play Services present.
        Host host = new Host().launch();
        StoryData story = StoryData.getInstance(host.app);
        assertTrue(story.isDataLoaded());
        assertTrue(host.top() instanceof StoryActivity);
        assertEquals("[Relay link established]", story.getSequence().get(0).alertBody);
    }
}
