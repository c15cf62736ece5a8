/*
 * An immutable list of AudioItems plus mutable header fields. Expander collects items and builds a
 * Playlist with a copy of its list; Storage reads a playlist from an app file through an Expander
 * or writes one to a stream, and the Playlist(Storage, Context) constructor then takes the result.
 * Both helpers keep a volatile state so another thread can set CANCELLED and stop work between
 * items.
 */
package com.mivorio.dev137436.app216468;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The radio's stations, with the playlist's own id, name, title, link, description and image.
 */
class Playlist {
    final String id;
    final String name;
    String title = "";
    String link = "";
    String description = "";
    String imageUrl = "";
    final List<AudioItem> items;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // A fixed empty list, so items can never be added to a playlist made this way.
        this.items = Collections.emptyList();
    }

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // An unmodifiable view, not a copy; build passes a fresh list so later adds to the
        // Expander do not show through.
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * The playlist a finished read holds.
     */
    Playlist(Storage storage, Context context) {
        // Takes storage.playlist as read, so the read must have ended FINISHED; otherwise playlist
        // is null and this throws NullPointerException.
        this(storage.playlist.id, storage.playlist.name, storage.playlist.items);
        title = storage.playlist.title;
        link = storage.playlist.link;
        description = storage.playlist.description;
        imageUrl = storage.playlist.imageUrl;
    }

    /**
     * Reads a playlist from a file of the app's or writes one, stamped with the time it was written.
     */
    static final class Storage {
        enum State {
            IDLE, READING, WRITING, FINISHED, FAILED, CANCELLED
        }

        volatile State state = State.IDLE;
        long timestamp;
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        void read(Context context, String filename) throws IOException {
            // The field order below must match write exactly: timestamp, id, name, title, link,
            // description, image URL, item count, then five strings per item.
            state = State.READING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                Expander expander = new Expander(in.readUTF(), in.readUTF());
                expander.title = in.readUTF();
                expander.link = in.readUTF();
                expander.description = in.readUTF();
                expander.imageUrl = in.readUTF();
                // Cancellation is checked between items; a cancelled read keeps the CANCELLED
                // state and leaves playlist unset.
                for (int i = in.readInt(); i > 0 && !isCancelled(); i--) {
                    expander.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                if (!isCancelled()) {
                    playlist = expander.build();
                    state = State.FINISHED;
                }
            } catch (IOException e) {
                // Missing files and short files both end here as FAILED before the exception is
                // rethrown.
                state = State.FAILED;
                throw e;
            }
        }

        void write(DataOutputStream out) throws IOException {
            // The timestamp written is the current time, not the timestamp field.
            out.writeLong(System.currentTimeMillis());
            // writeUTF accepts strings that encode to at most 65535 bytes and throws on null.
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.name);
            out.writeUTF(playlist.title);
            out.writeUTF(playlist.link);
            out.writeUTF(playlist.description);
            out.writeUTF(playlist.imageUrl);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                out.writeUTF(item.url);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.link);
                out.writeUTF(item.type);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    static final class Expander {
        enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        volatile State state = State.PENDING;
        final String id;
        final String name;
        String title = "";
        String link = "";
        String description = "";
        String imageUrl = "";
        private final List<AudioItem> items = new ArrayList<>();

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander addItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                // A cancelled expander stays cancelled; the loop then adds nothing.
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // titles, descriptions and trackTypes must be at least as long as files. Each item
                // takes the expander's current link, so set link before calling this.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], link, trackTypes[i]));
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            // Copies items, so adds after build do not reach the built playlist.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.title = title;
            playlist.link = link;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            return playlist;
        }
    }
}
