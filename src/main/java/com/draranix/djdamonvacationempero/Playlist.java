/*
 * Playlist holds a playlist's data, and two nested workers build it or persist it.
 * PlaylistFileStore reads an app-private JSON file in two steps, open and then readPlaylist, or
 * writes the playlist it was constructed with. PlaylistExpander collects attributes on its own
 * fields and appends tracks from parallel arrays; build then copies everything into a new
 * Playlist. Both workers extend Work, whose volatile started and running flags let other threads
 * poll their progress.
 */
package com.draranix.djdamonvacationempero;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the attributes a player shows, how it plays, and its tracks.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String artist;
    String album;
    String genre;
    String artworkUrl;
    boolean shuffled;
    /**
     * position and repeatMode become 0 when a saved file lacks them, because readPlaylist uses
     * optInt.
     */
    int position;
    int repeatMode;
    /**
     * Starts empty; readPlaylist appends to it, and build may replace it with the expander's list.
     */
    List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The state a file store or an expander is in: not started yet, or running.
     */
    abstract static class Work {
        /**
         * started is set when work begins and nothing here clears it, so once isPending turns
         * false it stays false; running drops back to false when a step ends.
         */
        volatile boolean started;
        volatile boolean running;

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads a playlist file of the app's files (open, then readPlaylist) or writes one
     * (writePlaylist), as JSON that carries the time it was saved.
     */
    static final class PlaylistFileStore extends Work {

        enum CancelReason {
            CANCELLED, STOPPED
        }

        /**
         * Null means not cancelled; either reason makes isCancelled true.
         */
        volatile CancelReason cancelReason;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * Null when built with the no-argument constructor, which is only usable for reading;
         * writePlaylist needs a playlist.
         */
        private final Playlist playlist;
        /**
         * Set by open and read by readPlaylist, so readPlaylist requires an open that succeeded.
         */
        private JSONObject json;
        /**
         * Set on a parse or write failure and not cleared afterwards.
         */
        private volatile boolean failed;

        PlaylistFileStore() {
            this(null);
        }

        PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isCancelled() {
            return cancelReason != null;
        }

        /**
         * Reads the file; FileNotFoundException when there is none.
         */
        void open(Context context, String filename) throws IOException {
            // Both flags are raised before the file is opened, so a poller sees running during the
            // whole read.
            started = running = true;
            StringBuilder text = new StringBuilder();
            // openFileInput's FileNotFoundException is an IOException that passes straight out
            // without setting failed, so a missing file can be told apart from a malformed one.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lines are joined without separators; JSON needs no line breaks outside
                    // strings, and raw line breaks cannot appear inside JSON strings.
                    text.append(line);
                }
                json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp is a JSONException too and marks the file
                // failed.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
                // Wrapped as IOException so callers handle one exception type; the filename is put
                // before the parser's message.
                throw new IOException(filename + ": " + e.getMessage(), e);
            } finally {
                running = false;
            }
        }

        /**
         * The playlist of the file that open read.
         */
        Playlist readPlaylist(Context context) throws IOException {
            try {
                // id is required, because getString throws when it is absent; title is optional
                // and null when missing.
                Playlist p = new Playlist(json.getString("id"), json.optString("title", null));
                p.description = json.optString("description", null);
                p.artist = json.optString("artist", null);
                p.album = json.optString("album", null);
                p.genre = json.optString("genre", null);
                p.artworkUrl = json.optString("artworkUrl", null);
                // Missing flags fall back to false and 0.
                p.shuffled = json.optBoolean("shuffled");
                p.position = json.optInt("position");
                p.repeatMode = json.optInt("repeatMode");
                // tracks is required; a file without it fails with failed set.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track field is optional and comes back null when absent.
                    p.tracks.add(new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                return p;
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e.getMessage(), e);
            }
        }

        /**
         * Writes the playlist to the file, stamped with the time.
         */
        void writePlaylist(Context context, String filename) throws IOException {
            started = running = true;
            // MODE_PRIVATE replaces any existing file of this name rather than appending.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type));
                }
                // Stamped just before serialising, so timestamp holds the new time even if the
                // write then fails.
                timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value removes the key, so null attributes are left
                // out of the file, and optString reads them back as null.
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artist", playlist.artist)
                        .put("album", playlist.album).put("genre", playlist.genre)
                        .put("artworkUrl", playlist.artworkUrl).put("shuffled", playlist.shuffled)
                        .put("position", playlist.position).put("repeatMode", playlist.repeatMode)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                failed = true;
                // A JSONException is wrapped; an IOException is rethrown as it is.
                throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
            } finally {
                running = false;
            }
        }
    }

    /**
     * Builds the expanded playlist: the attributes and the tracks to start from, set on its
     * fields, then the tracks named by parallel string arrays.
     */
    static final class PlaylistExpander extends Work {
        final String id;
        final String title;
        String description;
        String artist;
        String album;
        String genre;
        String artworkUrl;
        boolean shuffled;
        int position;
        int repeatMode;
        /**
         * Tracks to start from; null means none. After addTracks it holds the new, combined list.
         */
        List<AudioItem> tracks;

        /**
         * Volatile so a cancel from another thread is seen by the addTracks loop.
         */
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         * The tracks to start from are copied, not changed.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = running = true;
            // The start list is copied so the caller's list is left unchanged.
            List<AudioItem> all = (tracks != null) ? new ArrayList<>(tracks) : new ArrayList<AudioItem>();
            // titles, descriptions and trackTypes must be at least as long as files. A cancel
            // stops the loop between tracks and keeps those already added: with three files and a
            // cancel after the first, tracks holds the start list plus one.
            for (int i = 0; i < files.length && !cancelled; i++) {
                all.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            tracks = all;
            running = false;
            // Returns itself so build can be chained.
            return this;
        }

        Playlist build() {
            Playlist p = new Playlist(id, title);
            p.description = description;
            p.artist = artist;
            p.album = album;
            p.genre = genre;
            p.artworkUrl = artworkUrl;
            p.shuffled = shuffled;
            p.position = position;
            p.repeatMode = repeatMode;
            // Without tracks, the new Playlist keeps its own empty list; otherwise it shares the
            // expander's list instead of copying it.
            if (tracks != null) {
                p.tracks = tracks;
            }
            return p;
        }
    }
}
