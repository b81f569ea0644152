/*
 * The unit of the story sequence and of the save, so it and the choices and variables it carries
 * are Serializable. choices are filled from StoryData by the line's category.
 */
package com.tordazo.lifelineengine;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * One line of the story sequence: a spoken line, a busy message, a CHOICE row, a response or a
 * reminder. firetime is when it is shown, in milliseconds since the epoch.
 */
public class LifeLineNotification implements Serializable {
    public String alertBody;
    /**
     * The line as the script gave it; alertBody may later get the respond word appended.
     */
    public String markupText;
    public String category;
    public String decision;
    public String speaker = "hb";
    public String type = "text";
    public long time;
    /**
     * StoryActivity shows the line once this moment passes, and StoryDataPhone sets its alarm for
     * this moment.
     */
    public long firetime;
    public String waypoint;
    public List<Action> choices;
    public HashMap<String, Object> currentVariables;
    public int seed;
    public String wearBody;

    /**
     * The double is cast, so 1500.9 becomes 1500; time records when the object was made.
     */
    public LifeLineNotification(String alertBody, double firetime) {
        this.alertBody = alertBody;
        this.markupText = alertBody;
        this.firetime = (long) firetime;
        this.time = System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    public void updateChoices(Context context) {
        choices = StoryData.getInstance(context).getChoices(category);
    }
}
