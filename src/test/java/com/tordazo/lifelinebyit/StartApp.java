/*
 * Runs the app under Host as a JUnit test so the story can be played without a device. The
 * story.play system property holds actions separated by semicolons. Each action is a verb, then a
 * space, then an argument, and each is applied to the Host in turn. The screen is printed after
 * waiting story.seconds, which defaults to 30.
 */
package com.tordazo.lifelinebyit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches the app under Host, lets story time pass and prints what the story
 * screen shows. README.md tells how to run it, and how -Dstory.play plays on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host().launch();
        // An unset property yields one empty action, which matches no verb and prints nothing.
        for (String action : System.getProperty("story.play", "").split(";")) {
            action = action.trim();
            // The argument is everything after the first space. With no space, indexOf gives -1
            // and the argument is the whole action: "wait 10" gives "10", and "home" gives "home".
            String argument = action.substring(action.indexOf(' ') + 1);
            if (!action.isEmpty()) {
                System.out.println("> " + action);
            }
            if (action.startsWith("wait")) {
                host.waitFor(Long.parseLong(argument));
            } else if (action.startsWith("skip")) {
                host.skip(Long.parseLong(argument));
            } else if (action.startsWith("tap") && !host.tap(argument)) {
                System.out.println("  nothing to tap holds \"" + argument + "\"");
            } else if ((action.startsWith("type") || action.startsWith("year")) && host.dialog() == null) {
                System.out.println("  no dialog is open");
            } else if (action.startsWith("type")) {
                host.type(argument);
            } else if (action.startsWith("year")) {
                host.year(Integer.parseInt(argument));
            } else if (action.startsWith("restart")) {
                // restart returns a new Host, and every later action must use it.
                host = host.restart();
            } else if (action.startsWith("home")) {
                host.home();
            } else if (action.startsWith("back")) {
                host.back();
            } else if (action.startsWith("show")) {
                System.out.println(host.show());
            }
        }
        host.waitFor(Long.getLong("story.seconds", 30));
        System.out.println(host.show());
    }
}
