/*
 * Holds a playlist's eleven metadata strings and its tracks, and the two ways of producing one.
 * PlaylistFile writes the metadata, the tracks and a save time as JSON to a private app file and
 * reads them back; loading can be stopped from another thread through cancelReason.
 * PlaylistExpander builds a playlist from parallel string arrays, moving from PENDING to RUNNING
 * to DONE, or to CANCELLED at any time. FIELDS, values and setValues share one order, which ties
 * the JSON keys to the fields.
 */
package com.Fendetix.familydevlive2019;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    /**
     * Index i here names index i of values and setValues; eleven names, indices 0 to 10.
     */
    private static final String[] FIELDS = {"id", "name", "title", "description", "version",
            "directory", "date", "imageUrl", "author", "category", "language"};

    public String id;
    public String name;
    public String title;
    public String description;
    public String version;
    public String directory;
    public String date;
    public String imageUrl;
    public String author;
    public String category;
    public String language;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private String[] values() {
        return new String[]{id, name, title, description, version, directory, date, imageUrl,
                author, category, language};
    }

    /**
     * Needs at least eleven values, or it throws ArrayIndexOutOfBoundsException.
     */
    private void setValues(String[] values) {
        id = values[0];
        name = values[1];
        title = values[2];
        description = values[3];
        version = values[4];
        directory = values[5];
        date = values[6];
        imageUrl = values[7];
        author = values[8];
        category = values[9];
        language = values[10];
    }

    /**
     * Loads and saves a playlist as a JSON file in the app's private files, together with the
     * time it was saved. Loading runs on the caller's thread; another thread cancels it by setting
     * {@link #cancelReason}.
     */
    public static class PlaylistFile {
        public enum LoadCancelReason {CANCELLED}

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Volatile so a cancel set on another thread is seen by the load loop; load never clears
         * it, so once set, every later load stops early.
         */
        public volatile LoadCancelReason cancelReason;
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        /**
         * True when the last load read a file that holds no playlist (load then also throws).
         */
        public boolean isFailed() {
            return failed;
        }

        /**
         * The playlist that was loaded or is saved.
         */
        public Playlist toPlaylist(Context context) {
            // Null for an object made with the no-argument constructor until a load completes.
            return playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            // The finally below resets loading even when the load throws.
            loading = true;
            failed = false;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                // A cancelled load returns without error and keeps the previous playlist and
                // timestamp.
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(null, null);
                String[] values = new String[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++)
                    values[i] = json.optString(FIELDS[i], null);
                loaded.setValues(values);
                // A file without a tracks array, or later without a timestamp, throws
                // JSONException and so counts as failed.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Missing track keys become empty strings, unlike missing metadata.
                    loaded.tracks.add(new AudioItem(track.optString("title"),
                            track.optString("path"), track.optString("description"),
                            track.optString("trackType")));
                }
                timestamp = json.getLong("timestamp");
                // The playlist field is replaced only after the whole file has been parsed.
                playlist = loaded;
            } catch (JSONException e) {
                // Only JSON errors set failed; a missing or unreadable file throws IOException
                // without it.
                failed = true;
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // Needs a playlist, so saving an unloaded object made with the no-argument
                // constructor throws NullPointerException.
                String[] values = playlist.values();
                for (int i = 0; i < FIELDS.length; i++)
                    json.put(FIELDS[i], values[i]);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                // The same save time goes into the file and into this field.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }
    }

    /**
     * Builds a playlist from string arrays, one track per index, with the metadata copied onto it.
     */
    public static class PlaylistExpander {
        /**
         * PENDING becomes RUNNING on the first expand, DONE on build; cancel sets CANCELLED from
         * any state.
         */
        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        public String title;
        public String description;
        public String version;
        public String directory;
        public String date;
        public String imageUrl;
        public String author;
        public String category;
        public String language;
        private final Playlist playlist;
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Only a pending expander starts running; after build the loop below adds nothing,
            // since it needs RUNNING.
            if (state == State.PENDING)
                state = State.RUNNING;
            // The arrays are parallel: titles, descriptions and trackTypes need at least
            // files.length entries. The state is read before each track, so a cancel from another
            // thread stops it; with three files and a cancel after two, two tracks are added and
            // build then returns null.
            for (int i = 0; i < files.length && state == State.RUNNING; i++)
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * @return the expanded playlist, or null when the expansion was cancelled.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            state = State.DONE;
            // Id and name come from the constructor; metadata fields set after build no longer
            // reach the returned playlist.
            playlist.setValues(new String[]{playlist.id, playlist.name, title, description,
                    version, directory, date, imageUrl, author, category, language});
            return playlist;
        }

        public void cancel() {
            // A cancel after build leaves the already returned playlist intact, but every later
            // build returns null.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
