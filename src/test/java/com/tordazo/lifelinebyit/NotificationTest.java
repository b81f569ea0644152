/*
 * Drives NotificationScheduler the way a device would while the story screen is hidden. Scheduled
 * alarms are fired in trigger order, each firing posts a line to the inbox rows that
 * StoryDataPhone keeps, and explicit broadcasts stand in for a reply button or a swipe. named()
 * brings the story to its first choice and marks the activity as not visible, which is what routes
 * due lines into notifications. Other tests cover one notification per line, a broadcast that
 * arrives before the story has loaded, and reminder alarms at a choice.
 */
package com.tordazo.lifelinebyit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Host host;

    /** The player names themselves at the prompt, then leaves the story screen. */
    private StoryData named() throws Exception {
        host = new Host().launch();
        host.skip(30);
        host.tap("tap");
        host.type("Alex");
        host.tap("OK");
        // The later tests need this: with no visible screen, due lines are posted as
        // notifications.
        LifeLineApplication.setActivityVisible(false);
        return StoryData.getInstance(host.app);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(host.app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(host.app.getSystemService(NotificationManager.class));
    }

    /** Android delivers the alarms due within the next seconds, in time order; their ids. */
    private List<Integer> fire(long seconds) {
        // Works on a sorted copy, so alarms fire in trigger order. Alarms scheduled while firing
        // are not in the copy and wait for the next call.
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>(alarms().getScheduledAlarms());
        due.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
            // The cutoff is relative to the real clock. For example, fire(60) takes every alarm
            // due at or before now + 60000 ms.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000 * seconds) {
                // The id is read from the saved intent before firing. It is -1 when the extra is
                // absent.
                ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1));
                alarms().fireAlarm(alarm);
                // Runs the receiver's main-thread work before the next alarm fires, so lines post
                // in order.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return ids;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (NotificationScheduler.NotificationUpdateObject row : StoryDataPhone.getInstance(host.app).getCurrentNotifications()) {
            rows.add(row.message);
        }
        return rows;
    }

    private void broadcast(String action) throws Exception {
        // An explicit intent to the scheduler. The action carries a waypoint name or
        // "dismissed:<id>", and drain lets the resulting background work finish.
        host.app.sendBroadcast(new Intent(host.app, NotificationScheduler.class).setAction(action));
        host.drain();
    }

    @Test
    public void inboxKeepsTheLastFourLinesUnderOneIdWithTheChoicesAsButtons() throws Exception {
        named();
        // Six lines come due within the minute, but inbox style keeps them under one notification,
        // and only the last four remain as rows.
        assertEquals(6, fire(60).size());
        assertEquals(1, notifications().size());
        assertEquals(Arrays.asList("Hello? The screen says \"operator Alex\". Is that really someone?",
                "I'm Taylor, station engineer. The other four are asleep in the rest pods, and something just shook the whole station.",
                "The lights flickered, every alarm went off at once, and then... silence. The panels are blank.",
                "What should I do first? "), rows());
        // bigContentView is a RemoteViews; applying it inflates real views so the button labels
        // can be read.
        View big = notifications().getNotification(0).bigContentView.apply(host.app, null);
        assertEquals("Check the crew", ((TextView) big.findViewById(R.id.choiceOne)).getText().toString());
        assertEquals("Check the damage", ((TextView) big.findViewById(R.id.choiceTwo)).getText().toString());
    }

    @Test
    public void withoutInboxEachLineHasItsOwnNotification() throws Exception {
        host = new Host().launch();
        // With inbox style off, each fired id should have its own notification, so the two counts
        // must match.
        StoryData.getInstance(host.app).setInboxStyleNotifications(false);
        LifeLineApplication.setActivityVisible(false);
        List<Integer> ids = fire(30);
        assertTrue(ids.size() >= 5);
        assertEquals(ids.size(), notifications().size());
        for (int id : ids) {
            assertNotNull(notifications().getNotification(id));
        }
    }

    @Test
    public void aMessageThatComesBeforeTheStoryHasLoadedKeepsTheBroadcastOpenUntilItIsPosted() throws Exception {
        host = new Host().launch();
        // Clears the loaded story, so the message below arrives before the story data is ready.
        host.app.onCreate();
        Intent message = new Intent(host.app, NotificationScheduler.class).setAction("7")
                .putExtra("message", "Are you there?").putExtra("title", "Taylor").putExtra("id", 7);
        // Finds the registered NotificationScheduler instance, so its pending result can be
        // checked.
        BroadcastReceiver receiver = shadowOf(host.app).getRegisteredReceivers().stream()
                .map(registered -> registered.broadcastReceiver)
                .filter(NotificationScheduler.class::isInstance).findFirst().get();
        host.app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        // wentAsync shows the receiver called goAsync. The broadcast stays open until the future
        // completes after posting.
        assertTrue(shadowOf(receiver).wentAsync());
        ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        assertFalse(result.getFuture().isDone());
        // The data layer reports its failed connection, which marks the story loaded, from a
        // thread of its own: the host takes turns until then, as Host.launch does.
        host.runUntil(result.getFuture()::isDone);
        assertTrue(result.getFuture().isDone());
        assertEquals(1, notifications().size());
    }

    @Test
    public void replyAnswersTheChoiceSwipeClearsTheRowsAndTheOpenStoryPostsNothing() throws Exception {
        StoryData story = named();
        fire(60);
        // After the fired lines, the last entry of the sequence is the pending choice row.
        int choice = story.getSequence().size() - 1;
        // Broadcasting an option's waypoint answers that choice and empties the inbox rows.
        broadcast("look_for_crew");
        assertEquals("look_for_crew", story.getSequence().get(choice).decision);
        assertTrue(rows().isEmpty());
        List<Integer> ids = fire(10);
        assertFalse(rows().isEmpty());
        // A swipe arrives as "dismissed:" plus a notification id, and it also clears the rows.
        broadcast("dismissed:" + ids.get(0));
        assertTrue(rows().isEmpty());
        // With the story screen visible, later alarms still fire, but nothing is added to the
        // rows.
        LifeLineApplication.setActivityVisible(true);
        assertFalse(fire(120).isEmpty());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void aStopAtAChoiceSetsRemindersThatTheNextTriggerCancels() throws Exception {
        StoryData story = named();
        List<LifeLineNotification> sequence = story.getSequence();
        // Reminder offsets are measured from the firetime of the entry before last. For example, a
        // reminder due at last + 3_600_000 ms counts as the one-hour reminder.
        long last = sequence.get(sequence.size() - 2).firetime;
        List<Long> reminders = new ArrayList<>();
        List<PendingIntent> before = new ArrayList<>();
        // Every operation scheduled before the trigger is kept, so the check after the trigger can
        // prove none of them is still pending.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            before.add(alarm.operation);
            if ("Taylor is waiting for you.".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"))) {
                reminders.add(alarm.getTriggerAtMs() - last);
            }
        }
        reminders.sort(null);
        assertEquals(Arrays.asList(3_600_000L, 86_400_000L, 172_800_000L), reminders);
        // The trigger runs on StoryData's executor, and drain waits for it and for the
        // rescheduling that follows.
        StoryData.runWithExecutor(() -> story.triggerWayPoint("check_damage"));
        host.drain();
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            assertFalse(before.contains(alarm.operation));
        }
    }

    @Test
    public void sendEmailOpensTheMailAppForTheEnteredAddress() throws Exception {
        host = new Host().launch();
        StoryData story = StoryData.getInstance(host.app);
        StoryData.runWithExecutor(() -> story.triggerWayPoint("give_email", true));
        host.drain();
        List<LifeLineNotification> sequence = story.getSequence();
        // The prompt's alertBody tells setTextInput which entry the typed address answers.
        story.setTextInput("alex@example.com", sequence.get(sequence.size() - 1).alertBody);
        // Takes the next intent the app started, which should be the mail composer.
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("alex@example.com", mail.getData().getSchemeSpecificPart());
    }
}
