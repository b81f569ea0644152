/*
 * Holds one serializable step of a story sequence, built either from a time, text input and line
 * or from a waypoint, seed, time and index; StoryEngineListenerService compares the time of the
 * last node in two sequences to pick the newer one.
 */
package com.tordazo.lifelineengine;

import java.io.Serializable;

public class SimpleSequenceNode implements Serializable {
    public String wayPoint;
    int seed;
    int i;
    long time;
    String textInput;
    String line;

    public SimpleSequenceNode(long time, String textInput, String line) {
        this.time = time;
        this.textInput = textInput;
        this.line = line;
    }

    public SimpleSequenceNode(String wayPoint, int seed, long time, int i){
        this.wayPoint = wayPoint;
        this.seed = seed;
        this.time = time;
        this.i = i;
    }

    /**
     * Two nodes are equal when seed, time, i and wayPoint match, with two null waypoints counting
     * as equal; textInput and line are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleSequenceNode that = (SimpleSequenceNode) o;

        if (seed != that.seed) return false;
        if (time != that.time) return false;
        if (i != that.i) return false;
        return wayPoint != null ? wayPoint.equals(that.wayPoint) : that.wayPoint == null;

    }

    @Override
    public int hashCode() {
        int result = wayPoint != null ? wayPoint.hashCode() : 0;
        result = 31 * result + seed;
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + i;
        result = 31 * result + (textInput != null ? textInput.hashCode() : 0);
        result = 31 * result + (line != null ? line.hashCode() : 0);
        return result;
    }
}
