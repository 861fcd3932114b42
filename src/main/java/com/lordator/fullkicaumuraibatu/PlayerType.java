package com.lordator.fullkicaumuraibatu;

/**
 * How AudioService plays a track; the player type 0 of the service's intents.
 */
public enum PlayerType {
    STREAM
}
