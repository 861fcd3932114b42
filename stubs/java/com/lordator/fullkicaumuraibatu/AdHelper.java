package com.lordator.fullkicaumuraibatu;

/**
 * Stand-in for the ad service that the screens load ads from. No ads are shown here: both calls do
 * nothing.
 */
final class AdHelper {

    private AdHelper() {
    }

    /** Loads the ads of a screen (onCreate and onDelayedAdLoad). */
    static void loadAds() {
    }

    /** Resumes the ads of a screen (onRestart). */
    static void resume() {
    }
}
