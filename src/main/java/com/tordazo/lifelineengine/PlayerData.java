/*
 * A serializable bag of save state with plain getters and setters and no checks. The sequence is
 * the full list of lines, shown and pending, that the story screen reads; the simple sequence and
 * the variable map travel alongside it. Music, sound, reset and inbox notifications start on and
 * both fast modes start off. Getters return the live collections, so callers that change them
 * change the save.
 */
package com.tordazo.lifelineengine;

import android.content.Context;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Everything that is saved: the story so far, its variables and the player's settings.
 */
public class PlayerData implements Serializable {
    /**
     * Kept in order of addition; removeFromSequence deletes by position and shifts later lines
     * down.
     */
    private ArrayList<LifeLineNotification> sequence = new ArrayList<>();
    private ArrayList<SimpleSequenceNode> simpleSequence = new ArrayList<>();
    /**
     * Values are typed Object, so anything stored must itself be Serializable for the save to be
     * written.
     */
    private HashMap<String, Object> variables = new HashMap<>();
    /**
     * Null until a name is set.
     */
    private String playerName;
    /**
     * The constructor always replaces this value.
     */
    private String language = "en";
    private boolean musicEnabled = true;
    private boolean soundEnabled = true;
    private boolean resetEnabled = true;
    private boolean fastForward = false;
    private boolean fastForwardEnabled = false;
    private boolean inboxNotificationsEnabled = true;
    private boolean superFast = false;

    /**
     * Takes the device's language when a story file for it ships, else English.
     */
    public PlayerData(Context context) {
        // getLanguage gives a lowercase code such as fr, so a device set to French looks for
        // StoryData_fr.txt.
        String deviceLanguage = Locale.getDefault().getLanguage();
        try {
            // Opening and closing the asset only tests that it exists; the stream is never read.
            context.getAssets().open("StoryData_" + deviceLanguage + ".txt").close();
            language = deviceLanguage;
        } catch (IOException e) {
            language = "en";
        }
    }

    public ArrayList<LifeLineNotification> getSequence() {
        return sequence;
    }

    public void setSequence(ArrayList<LifeLineNotification> sequence) {
        this.sequence = sequence;
    }

    public void addToSequence(LifeLineNotification notification) {
        sequence.add(notification);
    }

    public void removeFromSequence(int index) {
        // Calls the int overload of List.remove, so this deletes by index; an index outside 0 to
        // size-1 throws.
        sequence.remove(index);
    }

    public LifeLineNotification getSequenceLastItem() {
        // Throws IndexOutOfBoundsException on an empty sequence, because get(-1) is out of range.
        return sequence.get(sequence.size() - 1);
    }

    public ArrayList<SimpleSequenceNode> getSimpleSequence() {
        return simpleSequence;
    }

    public void setSimpleSequence(ArrayList<SimpleSequenceNode> simpleSequence) {
        this.simpleSequence = simpleSequence;
    }

    public void addToSimpleSequence(SimpleSequenceNode node) {
        simpleSequence.add(node);
    }

    public HashMap<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(HashMap<String, Object> variables) {
        this.variables = variables;
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isMusicEnabled() {
        return musicEnabled;
    }

    public void setMusicEnabled(boolean musicEnabled) {
        this.musicEnabled = musicEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isResetEnabled() {
        return resetEnabled;
    }

    public void setResetEnabled(boolean resetEnabled) {
        this.resetEnabled = resetEnabled;
    }

    public boolean isFastForward() {
        return fastForward;
    }

    public void setFastForward(boolean fastForward) {
        this.fastForward = fastForward;
    }

    public boolean isFastForwardEnabled() {
        return fastForwardEnabled;
    }

    public void setFastForwardEnabled(boolean fastForwardEnabled) {
        this.fastForwardEnabled = fastForwardEnabled;
    }

    public boolean isInboxNotificationsEnabled() {
        return inboxNotificationsEnabled;
    }

    public void setInboxNotificationsEnabled(boolean inboxNotificationsEnabled) {
        this.inboxNotificationsEnabled = inboxNotificationsEnabled;
    }

    public boolean isSuperFast() {
        return superFast;
    }

    public void setSuperFast(boolean superFast) {
        this.superFast = superFast;
    }
}
