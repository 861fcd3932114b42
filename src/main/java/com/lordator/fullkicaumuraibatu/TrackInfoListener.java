package com.lordator.fullkicaumuraibatu;

/**
 * Receives the tags that FileInfoTask read, or null when the file could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
