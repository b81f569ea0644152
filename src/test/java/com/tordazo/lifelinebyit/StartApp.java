package com.tordazo.lifelinebyit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tordazo.lifelineengine.StorySaverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here: launches SplashActivity as Android does, and
 * does the host's part and no more - runs the services that the app starts, delivers the alarms
 * that fall due and lets story time pass - then prints what the story screen shows.
 * Run it with: mvn -q test -Dtest=StartApp [-Dstory.seconds=40]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(SplashActivity.class).setup();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("story.seconds", 30);
        while (System.currentTimeMillis() < end) {
            runHost(app);
            Thread.sleep(250);
        }
        runHost(app);
        StoryActivity story = StoryActivity.getInstance();
        if (story == null) {
            System.out.println("The story screen did not open.");
            return;
        }
        ListView list = story.findViewById(R.id.story_list);
        System.out.println("=== story screen ===");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(describe(list.getAdapter().getView(i, null, list)));
        }
    }

    private static ActivityController<? extends Activity> screen;

    static void runHost(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ActivityController<? extends Activity> next = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            screen.pause().stop();
            if (screen.get().isFinishing()) {
                screen.destroy();
            }
            screen = next.setup();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (StorySaverService.class.getName().equals(intent.getComponent().getClassName())) {
                StorySaverService service = Robolectric.buildService(StorySaverService.class, intent).create().get();
                Method handle = StorySaverService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    static String describe(View row) {
        StringBuilder text = new StringBuilder();
        collect(row, text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            text.append(" [").append(((Button) view).getText()).append("]");
        } else if (view instanceof TextView) {
            text.append(" ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
        if (view.getClass().getSimpleName().equals("ImageView") && view.getId() == R.id.spinner_anim) {
            text.append(" ...");
        }
    }
}
