package com.lordator.fullkicaumuraibatu;

/**
 * The status of a live stream, as its server's /7.html page gives it.
 */
public class LoadedTrack {

    private static final LoadedTrack EMPTY = new LoadedTrack();

    /** 1 when the stream is up, 0 when it is down. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /** The one "no status" instance, compared by identity. */
    static LoadedTrack empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
