/*
 * Models a playlist and moves it between three forms: JSON in a private file, a Playlist object,
 * and a track list built from parallel string arrays. PlaylistFile turns a Playlist into JSON and
 * saves it with a savedAt timestamp, or loads JSON that the public constructor then reads.
 * PlaylistExpander collects tracks, and build hands them to the private constructor. Both helpers
 * keep a volatile state that another thread may set to CANCELLED, and load and expand check it
 * between steps.
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, category, artist, description, cover image and tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String category;
    public final String artist;
    public final String description;
    public final String coverImage;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Takes the playlist from a file that was loaded.
     */
    public Playlist(final PlaylistFile file, final Context context) {
        final JSONObject json = file.json;
        // Missing string fields become empty strings through optString. The file must have been
        // loaded, or json is null.
        id = json.optString("id");
        title = json.optString("title");
        category = json.optString("category");
        artist = json.optString("artist");
        description = json.optString("description");
        coverImage = json.optString("coverImage");
        final JSONArray list = json.optJSONArray("tracks");
        // A missing tracks array gives a playlist with no tracks, and missing keys of each track
        // also become empty strings.
        for (int i = 0; list != null && i < list.length(); i++) {
            final JSONObject track = list.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("trackType")));
        }
    }

    /**
     * Copies the expander's tracks into this playlist's own list, so later changes to the
     * expander's list don't reach the playlist.
     */
    private Playlist(final PlaylistExpander expander) {
        id = expander.id;
        title = expander.title;
        category = expander.category;
        artist = expander.artist;
        description = expander.description;
        coverImage = expander.coverImage;
        tracks.addAll(expander.tracks);
    }

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(final String file, final String title, final String description, final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * A playlist in the app's private files, as JSON with the time it was saved.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load or save
         * runs on the worker; it stays PENDING until the first load or save.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch; set by load. */
        public long timestamp;

        /**
         * Set by the saving constructor or by a completed load; a file made for loading has none
         * until then.
         */
        private JSONObject json;

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file to save the playlist to. */
        public PlaylistFile(final Playlist playlist) {
            json = new JSONObject();
            try {
                // org.json's put drops a key whose value is null, so a null field is saved as
                // absent and read back as an empty string.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("category", playlist.category);
                json.put("artist", playlist.artist);
                json.put("description", playlist.description);
                json.put("coverImage", playlist.coverImage);
                final JSONArray list = new JSONArray();
                for (final Track track : playlist.tracks) {
                    list.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json.put("tracks", list);
            } catch (final JSONException e) {
                // A JSONException here becomes an unchecked IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is put into the same JSON object on every save, so the file always
                // carries the time of its latest save.
                json.put("savedAt", System.currentTimeMillis());
                out.write(json.toString().getBytes("UTF-8"));
                state = FileState.DONE;
            } catch (final IOException | JSONException e) {
                state = FileState.FAILED;
                // A JSONException is wrapped so that callers need to catch only IOException; the
                // state is FAILED in both cases.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Reads the file; FileNotFoundException when it isn't there, IOException when it can't be
         * read. A load that sees the state CANCELLED stops and keeps it.
         */
        public void load(final Context context, final String filename) throws IOException {
            // A cancel before the load leaves the state CANCELLED and the file unopened.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                final StringBuilder text = new StringBuilder();
                String line;
                // Cancellation is checked after each line. Lines are joined without their breaks,
                // which keeps the JSON valid because JSON strings can't hold raw line breaks.
                while ((line = in.readLine()) != null && !isCancelled()) {
                    text.append(line);
                }
                // A load cancelled midway returns without an exception and leaves json and
                // timestamp unchanged, so callers must check isCancelled.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A file without savedAt throws JSONException here and ends as FAILED with an
                // IOException.
                timestamp = json.getLong("savedAt");
                state = FileState.DONE;
            } catch (final IOException | JSONException e) {
                state = FileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }

    /**
     * Builds a playlist with one track per index of the shipped arrays of files, titles,
     * descriptions and track types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String category;
        public String artist;
        public String description;
        public String coverImage;

        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, or
         * ArrayIndexOutOfBoundsException is thrown; extra entries are ignored. Example: three
         * files give three tracks.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // A cancel between tracks stops the loop and keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            // Builds from whatever tracks exist, in any state, so a cancelled expander yields a
            // partial playlist.
            return new Playlist(this);
        }

        /** Stops an expand that runs. */
        public void cancel() {
            // May be called from any thread; expand sees the volatile state before adding its next
            // track.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
