package com.lordator.fullkicaumuraibatu;

import java.io.Serializable;

/**
 * One entry of the audio cache: the state of a remote track, whether a copy of it is downloaded,
 * where the copy lies and the stored resume position.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheState state = CacheState.NONE;
    boolean downloaded;
    /** Absolute path of the downloaded copy, "" when none was made. */
    String path = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
