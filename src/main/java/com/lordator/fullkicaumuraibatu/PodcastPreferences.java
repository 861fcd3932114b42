/*
 * Gives the player type for playback; every call returns STREAM, whatever the context.
 */
package com.lordator.fullkicaumuraibatu;

import android.content.Context;

/**
 * Playback settings of the screens.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
