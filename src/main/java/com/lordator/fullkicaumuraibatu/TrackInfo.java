package com.lordator.fullkicaumuraibatu;

/**
 * The tags of an audio file; each may be null.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
