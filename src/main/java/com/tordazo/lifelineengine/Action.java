/*
 * Holds one choice option inside the saved story, hence Serializable. The nested empty classes are
 * the event types posted on BusProvider's bus, to which StoryActivity subscribes.
 */
package com.tordazo.lifelineengine;

import java.io.Serializable;

/**
 * One option of a choice, as StoryData.parse reads it from [[long^short|target]]: title is the
 * whole 'long^short' text, shorter the short text and identifier the waypoint it leads to.
 */
public class Action implements Serializable {
    public String title;
    public String shorter;
    public String identifier;

    public Action(String title, String longText, String shorter, String identifier, boolean chosen) {
        this.title = title;
        this.shorter = shorter;
        this.identifier = identifier;
    }

    /**
     * Posted on the bus whenever the story sequence changes.
     */
    public static class StoryDataUpdated {
    }

    /**
     * Posted on the bus once the save and the story are loaded.
     */
    public static class DataLoaded {
    }
}
