/*
 * Holds the playlist that PlaylistManager last handed over after a load or an expand, in one
 * volatile static field, so any thread reads the latest reference.
 */
package com.velnovex.LaurenDaigleSongOffline;

/**
 * The player's side of the playlist manager: it keeps the playlist that the player is to use. The
 * player itself is not part of this project.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
