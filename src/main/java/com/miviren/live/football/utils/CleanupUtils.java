package com.miviren.live.football.utils;

/**
 * Tears down the process-wide listeners the app leaves running while its main screen lives.
 */
public final class CleanupUtils {

    /**
     * Called from MainActivity.onDestroy: stops PresenceManager's watch of the user's node.
     */
    public static void cleanUp() {
        PresenceManager.detachListener();
    }
}
