/*
 * Plays the Android system around the app under Robolectric. Each turn of run starts the
 * activities the app asked for on a stack of controllers, tears down finished ones and resumes the
 * one beneath, runs StorySaverService requests by calling onHandleIntent directly, fires alarms
 * already due and advances the paused main looper by 250 ms. drain interleaves turns with waits on
 * StoryData's executor; waitFor and skip let story time pass by real sleeping or by moving every
 * line's fire time earlier. The player methods find views by walking the view tree, and describe
 * turns a screen into text.
 */
package com.tordazo.lifelinebyit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;
import com.tordazo.lifelineengine.StorySaverService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Android's part under Robolectric, and no more: it opens the activities that the app starts, runs
 * the services that it starts, delivers the alarms that fall due and lets story time pass. The
 * player's part: tap, type, pick a year, press back, read the screen.
 */
public class Host {

    /**
     * The single Robolectric application; restart reuses it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The head of the deque is the foreground activity, and push and peek both work at the head.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** Launches the app as the launcher does and waits until the splash screen has gone on. */
    public Host launch() throws Exception {
        // The player touches the screen, as on a phone.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup runs create, start, postCreate, resume and visible, so the splash either opens the
        // story at once or waits for the load callback.
        screens.push(Robolectric.buildActivity(SplashActivity.class).setup());
        // Takes turns until the splash has started the story screen and run has pushed it on top.
        runUntil(() -> !(top() instanceof SplashActivity));
        // Lets the first-launch work that openStory queued finish before the caller looks.
        drain();
        return this;
    }

    /** The process dies and the app is launched again, from its save. */
    public Host restart() throws Exception {
        // Runs the app's startup wiring again on the same application; the new Host begins with an
        // empty screen stack.
        app.onCreate();
        return new Host().launch();
    }

    /** Takes turns of the host until done holds, for up to 20 s of the clock. */
    public void runUntil(BooleanSupplier done) throws Exception {
        // done is checked after each turn, so at least one turn always runs; once the 20 s of wall
        // clock pass, the loop just stops without failing.
        long end = System.currentTimeMillis() + 20_000;
        do {
            run();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    public Activity top() {
        // Throws NullPointerException when the stack is empty.
        return screens.peek().get();
    }

    /** One turn of the host: activities, services, due alarms, then the main looper. */
    public void run() throws Exception {
        // Four rounds let work that one step starts, such as an activity launched while the looper
        // idles, be picked up by a later round of the same turn.
        for (int round = 0; round < 4; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // An implicit intent, such as the mailto one, names no component and so has no
                // class to build; it is only printed.
                if (intent.getComponent() == null) {
                    System.out.println("  the app asks another app for " + intent);
                    continue;
                }
                ActivityController<? extends Activity> next = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // The old top pauses and stops before the new one is set up, in the order a device
                // uses.
                screens.peek().pause().stop();
                screens.push(next.setup());
            }
            // The bottom screen is never popped here, even while finishing.
            while (screens.size() > 1 && top().isFinishing()) {
                screens.pop().pause().stop().destroy();
                // The screen beneath comes back through restart and resume, as it does after
                // returning from another activity.
                screens.peek().restart().resume();
            }
            // Iterates a copy because screens changes inside the loop; finishing screens below the
            // top are dropped and destroyed without being resumed.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen != screens.peek() && screen.get().isFinishing()) {
                    screens.remove(screen);
                    screen.destroy();
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Only StorySaverService requests run; other started services are taken off the
                // queue and dropped.
                if (StorySaverService.class.getName().equals(intent.getComponent().getClassName())) {
                    StorySaverService service = Robolectric.buildService(StorySaverService.class, intent).create().get();
                    Method handle = StorySaverService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    // setAccessible lets the call reach the method whatever its access, and it
                    // runs synchronously on this thread.
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
            }
            // Only alarms due by the current clock fire here; skip passes a later limit.
            fireAlarms(System.currentTimeMillis());
            // The paused main looper advances 250 ms of its own clock and runs handler posts that
            // fall due, such as StoryActivity's refresh timer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** Lets the story's executor finish what it was handed, and the host what that started. */
    public void drain() throws Exception {
        // Three rounds, because a turn may hand more work to the executor, which the next round
        // then waits for.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // A marker task; await returns once the executor has run it.
            StoryData.runWithExecutor(done::countDown);
            // After 10 s the wait gives up without failing, and the loop goes on.
            done.await(10, TimeUnit.SECONDS);
            run();
        }
    }

    /** Story time passes at the clock's pace. */
    public void waitFor(long seconds) throws Exception {
        // Takes turns with quarter-second sleeps until the wall clock reaches the end, then one
        // more turn, so that what fell due during the last sleep is handled.
        long end = System.currentTimeMillis() + 1000 * seconds;
        do {
            run();
            Thread.sleep(250);
        } while (System.currentTimeMillis() < end);
        run();
    }

    /** Story time passes at once: every line comes that much sooner, and so do the alarms. */
    public void skip(long seconds) throws Exception {
        // Drained first, so lines the executor is still adding are in the sequence before it is
        // shifted.
        drain();
        // Moves the line objects in the list getSequence returns; alarms already set keep their
        // old trigger times, so they are fired against a clock pushed ahead by the same span.
        for (LifeLineNotification line : new ArrayList<>(StoryData.getInstance(app).getSequence())) {
            // For example, skip(60) turns a fire time 90,000 ms away into one 30,000 ms away.
            line.firetime -= 1000 * seconds;
        }
        fireAlarms(System.currentTimeMillis() + 1000 * seconds);
        // The looper's clock moves by the same span, so handler delays posted for those lines come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        drain();
    }

    private void fireAlarms(long until) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Copied before firing and sorted by trigger time, so notifications post in story order.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
        scheduled.sort(Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (alarm.getTriggerAtMs() <= until) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    public Dialog dialog() {
        // Only the last dialog Robolectric saw counts, and only while it still shows; an older
        // dialog beneath it is not found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the first enabled button (or dialog item) whose text holds text; false if none. */
    public boolean tap(String text) throws Exception {
        Dialog dialog = dialog();
        boolean onScreen = false;
        // The dialog is tried first, and the screen is searched only when there is no dialog or
        // nothing in it matched; onScreen records that a screen button was hit.
        boolean tapped = dialog != null && tapItem(dialog, text)
                || (onScreen = tap(top().getWindow().getDecorView(), text));
        if (tapped) {
            drain();
        }
        if (onScreen && top() instanceof StoryActivity) {
            // A chosen row fades out and holds the next lines back for 1.5 s of the clock.
            Thread.sleep(1600);
            run();
        }
        return tapped;
    }

    private static boolean tapItem(Dialog dialog, String text) {
        // A list dialog's items are matched by the string form of each adapter item;
        // performItemClick gets a null view, and the position doubles as the id.
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            ListView items = ((AlertDialog) dialog).getListView();
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (String.valueOf(items.getAdapter().getItem(i)).contains(text)) {
                    return items.performItemClick(null, i, i);
                }
            }
        }
        // Falls back to the dialog's own buttons, such as OK and Cancel.
        return tap(dialog.getWindow().getDecorView(), text);
    }

    private static boolean tap(View view, String text) {
        // An invisible view hides its whole subtree, so no button under it can be tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matches a substring of the text and takes the first hit in tree order; disabled buttons
        // are passed over.
        if (view instanceof Button && view.isEnabled() && ((Button) view).getText().toString().contains(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void type(String text) {
        // Fills the first EditText in the open dialog; throws NullPointerException when no dialog
        // shows or it has no text field.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    public void year(int year) {
        // Sets the first NumberPicker in the open dialog directly, as if the player had scrolled
        // to the year.
        find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(year);
    }

    /** The home key: the top screen goes to the background. */
    public void home() throws Exception {
        // The screen stays on the stack so that resume can bring it back; StoryActivity's onPause
        // marks the story hidden.
        screens.peek().pause().stop();
        run();
    }

    /** The player comes back to the top screen. */
    public void resume() throws Exception {
        screens.peek().restart().resume();
        run();
    }

    public void back() throws Exception {
        // Calls onBackPressed directly; a screen that finishes is popped by the run that follows.
        top().onBackPressed();
        run();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children; returns the first match, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The story screen's rows as the player reads them: text, buttons in [ ], "..." a spinner. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = top().findViewById(R.id.story_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built fresh from the adapter with no view to reuse.
            rows.add(describe(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** What the top screen and an open dialog show. */
    public String show() {
        StringBuilder text = new StringBuilder("=== " + top().getClass().getSimpleName() + " ===\n");
        if (top() instanceof StoryActivity) {
            text.append(String.join("\n", rows()));
        } else {
            text.append(describe(top().getWindow().getDecorView()));
        }
        if (dialog() != null) {
            text.append("\n--- dialog ---\n").append(describe(dialog().getWindow().getDecorView()));
        }
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The expanded layout of each posted notification is inflated with apply and read like
            // a screen.
            text.append("\n--- notification ---\n").append(describe(posted.bigContentView.apply(app, null)));
        }
        return text.toString();
    }

    static String describe(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        // Every piece is appended with a leading space, so trim removes only the first.
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is checked before TextView because Button extends TextView, which keeps the
        // brackets on buttons.
        if (view instanceof Button) {
            text.append(" [").append(((Button) view).getText()).append("]");
        } else if (view instanceof TextView) {
            text.append(" ").append(((TextView) view).getText());
        } else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
                text.append(" {").append(((ListView) view).getAdapter().getItem(i)).append("}");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        } else if (view.getId() == R.id.spinner_anim) {
            text.append(" ...");
        }
    }
}
