/*
 * AudioEngine implements it; StoryData is given one through setAudioEngineListener at startup.
 */
package com.tordazo.lifelineengine;

import android.content.Context;

/**
 * Plays the music that fits the story's waypoint.
 */
public interface AudioEngineInterface {
    void playMusicForWaypoint(String wayPoint, Context context);

    String getAppropriateMusic(Context context);
}
