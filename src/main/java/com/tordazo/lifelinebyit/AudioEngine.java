/*
 * Keeps one looping music player and a pool of four short effects for the whole process, both
 * built once from the application context. Music and effects read StoryData's music or sound
 * setting at the moment they play, so a changed setting counts from the next call. The engine's
 * waypoint hook starts the music only while the story screen is visible.
 */
package com.tordazo.lifelinebyit;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.tordazo.lifelineengine.AudioEngineInterface;
import com.tordazo.lifelineengine.StoryData;

/**
 * Plays the music while music is on, and the short row, tap and send sounds while sound is on.
 */
public class AudioEngine implements AudioEngineInterface {

    private static AudioEngine sInstance;

    public MediaPlayer mMediaPlayer;
    private final SoundPool mSoundPool;
    private final SparseIntArray mSounds = new SparseIntArray();

    private AudioEngine(Context context) {
        mMediaPlayer = MediaPlayer.create(context, R.raw.music_theme);
        mMediaPlayer.setLooping(true);
        // At most four effects sound at the same time.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        for (int sound : new int[]{R.raw.button_tap, R.raw.message_outgoing, R.raw.message_incoming_a, R.raw.message_incoming_c}) {
            // Keyed by the raw resource id, so callers pass R.raw ids; the value is the pool's own
            // sample id, which playSound looks up.
            mSounds.put(sound, mSoundPool.load(context, sound, 1));
        }
    }

    public static synchronized AudioEngine sharedInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, since the instance
            // outlives any one screen.
            sInstance = new AudioEngine(context.getApplicationContext());
        }
        return sInstance;
    }

    public void playMusic(Context context) {
        // The isPlaying check lets repeated calls from onResume and from waypoint changes leave a
        // track that is already playing alone.
        if (StoryData.getInstance(context).getMusicState() && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    /**
     * The placeholder music stops at once whether or not a fade is asked for.
     */
    public void pauseMusic(Context context, boolean fade) {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Plays nothing for an id that names none of the loaded sounds, such as the -1 of silent rows.
     */
    public void playSound(int soundId, Context context) {
        // The lookup's default of 0 marks a resource id that was never loaded here.
        int loaded = mSounds.get(soundId, 0);
        if (loaded != 0 && StoryData.getInstance(context).getSoundState()) {
            // Full volume on both channels, priority 1, no loop, normal rate.
            mSoundPool.play(loaded, 1, 1, 1, 0, 1);
        }
    }

    /**
     * One track serves every waypoint; it starts only while the story screen is shown.
     */
    @Override
    public void playMusicForWaypoint(String wayPoint, Context context) {
        if (LifeLineApplication.isActivityVisible()) {
            playMusic(context);
        }
    }

    /**
     * One track serves every waypoint, so the opening's stands for all.
     */
    @Override
    public String getAppropriateMusic(Context context) {
        return "Start";
    }
}
