/*
 * Unit tests for the script interpreter in StoryData, run under Robolectric on a small script that
 * setup parses in place of a full story. Each test sets player variables through playerData and
 * then does one of two things: it evaluates a condition or set expression directly, or it runs a
 * passage with parseWayPoint and checks the alert bodies, speakers or fire times of the lines that
 * come back. The text and gaps helpers turn those returned lines into one comparable string.
 */
package com.tordazo.lifelineengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordazo.lifelinebyit.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The script rules that the story rests on, on a small script of the tests' own. */
@RunWith(RobolectricTestRunner.class)
public class StoryScriptTest {

    /**
     * Fetched again and given the same script before every test by load.
     */
    private StoryData sd;

    @Before
    public void load() throws Exception {
        Host host = new Host();
        sd = StoryData.getInstance(host.app);
        host.run();
        // Each ":: name" line opens a passage and the lines after it are its body, so every
        // waypoint the tests run (if, pick, p1 to p3, vars, wait, show, sub, visit) is defined
        // here.
        sd.parse(Arrays.asList(
                ":: if", "<<if $n is 1>>", "one", "<<if $n gt 0>>", "nested", "<<endif>>",
                "<<elseif $n is 2>>", "two", "<<else>>", "other", "<<endif>>", "end",
                ":: pick", "<<print either (\"a\",\"b\",\"c\") >> x", "[[either(\"p1\",\"p2\",\"p3\")]]",
                ":: p1", "1", ":: p2", "2", ":: p3", "3",
                ":: vars", "<<d tay>>Hi <<$name>>, <<print $name>><<print $unset>>.",
                ":: wait", "aaa", "[[delay 2m^Busy]]", "bbb", "[[delay 1h^Away|show]]",
                ":: show", "first", "<<display \"sub\">>", "last", ":: sub", "middle",
                ":: visit", "<<set $seen to visited()>>", "<<set $from to previous>>"));
    }

    /**
     * Joins alert bodies with single spaces, so a run of the if passage reads as "one nested end".
     */
    private static String text(List<LifeLineNotification> lines) {
        List<String> text = new ArrayList<>();
        for (LifeLineNotification line : lines) {
            text.add(line.alertBody);
        }
        return String.join(" ", text);
    }

    @Test
    public void conditionsCompareAndCombineLeftToRight() {
        sd.playerData.setVariable("$n", "5");
        sd.playerData.setVariable("$s", "Duct");
        // "$s is duct" holds although $s is "Duct", so string comparison ignores case. The
        // combined cases show that "or" and "and" are applied strictly left to right: here ((false
        // or true) and true) is true, and the failing twin ((true or false) and false) is false,
        // although and-before-or would make it true.
        for (String holds : new String[] {"$n = 5", "$n == 5", "$n eq 5", "$s is duct", "$n gt 4",
                "$n > 4", "$n gte 5", "$n >= 5", "$n lt 6", "$n < 6", "$n lte 5", "$n <= 5",
                "$n is 1 or $n is 5 and $s is duct", "$unset is \"\""}) {
            assertTrue(holds, sd.evalConditional(holds));
        }
        for (String fails : new String[] {"$n = 6", "$n == 6", "$n eq 6", "$s is hatch", "$n gt 5",
                "$n > 5", "$n gte 6", "$n >= 6", "$n lt 5", "$n < 5", "$n lte 4", "$n <= 4",
                "$n is 5 or $n is 1 and $s is hatch", "$unset is 0"}) {
            assertFalse(fails, sd.evalConditional(fails));
        }
    }

    @Test
    public void setEvaluatesLeftToRightAndDarkenStepsLessTowardTheEnds() {
        // 2 + 3 * 4 gives 20 and not 14 because the operators are applied in order: (2 + 3) * 4.
        sd.evalSet("$x to 2 + 3 * 4");
        assertEquals("20", sd.getVariable("$x"));
        // With $x at 20 the result is 5, so the fraction is dropped: 20 / 3 gives 6, and 6 - 1
        // gives 5.
        sd.evalSet("$x to $x / 3 - 1");
        assertEquals("5", sd.getVariable("$x"));
        // Assigning an unset variable leaves the old value of 5 in place.
        sd.evalSet("$x to $unset");
        assertEquals("5", sd.getVariable("$x"));
        sd.evalSet("$s to \"hub\"");
        assertEquals("hub", sd.getVariable("$s"));
        sd.evalSet("$l to []");
        // Each unshift puts its item at the front, so after "a" and then "b" the list reads [b,
        // a].
        sd.evalSet("$l.unshift(\"a\")");
        sd.evalSet("$l.unshift(\"b\")");
        assertEquals(Arrays.asList("b", "a"), sd.getVariable("$l"));
        sd.playerData.setVariable("$darkness", "70");
        // From 70, darken(10) adds only 6. From 30 it adds 7.
        sd.darken(10);
        assertEquals("76", sd.getVariable("$darkness"));
        sd.playerData.setVariable("$darkness", "30");
        sd.darken(10);
        assertEquals("37", sd.getVariable("$darkness"));
    }

    @Test
    public void ifTakesOneBranchAndANestedIfInASkippedBranchStaysSkipped() {
        String[] shown = {"one nested end", "two end", "other end"};
        for (int n = 1; n <= 3; n++) {
            sd.playerData.setVariable("$n", "" + n);
            // With $n at 2 or 3, the outer branch holding the nested if is skipped. Its inner
            // endif must not close the outer if, or the elseif and else would be lost, and "two
            // end" and "other end" prove it is not.
            assertEquals(shown[n - 1], text(sd.parseWayPoint("if")));
        }
    }

    @Test
    public void eitherAndPrintEitherPickWithTheSeed() {
        for (int seed = 0; seed < 6; seed++) {
            sd.mGenerator = new Random(seed);
            Random same = new Random(seed);
            // The twin Random must make the same draws in the same order: print either draws first
            // from a, b and c, then the link's either picks p1 to p3. The link is followed in the
            // same run, so the chosen passage's digit follows "a x" as its own line.
            assertEquals(new String[] {"a", "b", "c"}[same.nextInt(3)] + " x " + (same.nextInt(3) + 1),
                    text(sd.parseWayPoint("pick")));
        }
    }

    @Test
    public void variablesPrintIntoTheLineAndDNamesTheSpeaker() {
        sd.playerData.setVariable("$name", "Alex");
        LifeLineNotification line = sd.parseWayPoint("vars").get(0);
        // The d tag sets the speaker and adds no text. Both variable forms insert Alex, and
        // printing an unset variable adds nothing, so the line ends in "Alex.".
        assertEquals("Hi Alex, Alex.", line.alertBody);
        assertEquals("tay", line.speaker);
    }

    @Test
    public void delaysAndDisplayedLinesKeepTheTimelineAtEachSpeed() {
        // Each delay link shows as a bracketed line. The link after [Away] goes on into show,
        // whose display inlines sub's "middle" between first and last.
        assertEquals("aaa [Busy] bbb [Away] first middle last", text(sd.parseWayPoint("wait")));
        // At normal speed the 2m and 1h delays come out as 120 and 3600 seconds. Fast forward cuts
        // both to 3 seconds and the other gaps to 1. Super fast, set while fast forward is still
        // on, makes every gap 0.1.
        assertEquals("2.1 120.0 2.1 3600.0 2.2 2.2", gaps());
        sd.playerData.setFastForward(true);
        assertEquals("1.0 3.0 1.0 3.0 1.0 1.0", gaps());
        sd.playerData.setSuperFast(true);
        assertEquals("0.1 0.1 0.1 0.1 0.1 0.1", gaps());
    }

    /** Seconds between the lines of wait. */
    private String gaps() {
        List<LifeLineNotification> lines = sd.parseWayPoint("wait");
        List<String> gaps = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            // Fire times are in milliseconds, so a gap of 2140 gives round(21.4) = 21, read as 2.1
            // seconds.
            gaps.add("" + Math.round((lines.get(i).firetime - lines.get(i - 1).firetime) / 100.0) / 10.0);
        }
        return String.join(" ", gaps);
    }

    @Test
    public void visitedPreviousAndRandomTokens() {
        sd.parseWayPoint("show");
        sd.parseWayPoint("visit");
        // After show, which displays sub, the first visit counts 1 and previous reads sub.
        assertEquals("1", sd.getVariable("$seen"));
        assertEquals("sub", sd.getVariable("$from"));
        LifeLineNotification visit = new LifeLineNotification("", 0);
        visit.waypoint = "visit";
        // Adding a sequence entry for visit raises visited() to 2 and makes previous read visit,
        // so both tokens read the sequence.
        sd.getSequence().add(visit);
        sd.parseWayPoint("visit");
        assertEquals("2", sd.getVariable("$seen"));
        assertEquals("visit", sd.getVariable("$from"));
        sd.mGenerator = new Random();
        // Equal bounds leave only 3, so the unseeded generator cannot change the result.
        sd.evalSet("$r to random(3,3)");
        assertEquals("3", sd.getVariable("$r"));
    }
}
