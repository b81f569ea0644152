/*
 * Gives every line the same grey as a parsed colour int, whatever the line holds.
 */
package com.tordazo.lifelineengine;

import android.graphics.Color;

public class MGMushParser {
    /**
     * Lines reach the screen without their speaker markup, so every line starts in the neutral
     * grey; the story list then colours each speaker's lines.
     */
    public static int getCharacterColorFromLine(String line) {
        return Color.parseColor("#888888");
    }
}
