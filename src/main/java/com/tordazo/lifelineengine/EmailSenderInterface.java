/*
 * StoryDataPhone implements it by opening a mailto intent.
 */
package com.tordazo.lifelineengine;

/**
 * Sends what the story's <<sendemail>> asks for to the given address.
 */
public interface EmailSenderInterface {
    void sendEmail(String address);
}
