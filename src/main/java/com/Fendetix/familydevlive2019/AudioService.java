package com.Fendetix.familydevlive2019;

/**
 * Receives the playlists that the PlaylistManagers load and expand. Playback is not part of the
 * app yet: the callbacks only keep the playlist they are given.
 */
final class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
