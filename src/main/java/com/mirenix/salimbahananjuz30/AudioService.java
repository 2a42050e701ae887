package com.mirenix.salimbahananjuz30;

/**
 * <p>
 *     Stand-in for the app's playback side, which is not part of this code: the playlist service
 *     notifies it when a playlist is loaded or expanded. Nothing here plays audio; it keeps the
 *     playlist that it was last given.
 * </p>
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
