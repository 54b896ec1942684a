package com.Fendetix.familydevlive2019;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    /**
     * The track's file or URL.
     */
    public String path;
    public String description;
    /**
     * The type of the track, as given in the playlist (a MIME type such as audio/mpeg).
     */
    public String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
