/*
 * Immutable, parcelable description of one playable entry, passed to AudioService in intent extras
 * and kept in playlists. Its type is compared with STREAM to decide whether playback can seek.
 */
package com.mivorio.dev137436.app216468;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable item at url, with its title, description, web link and track type: a stream, a file,
 * or another type.
 */
public class AudioItem implements Parcelable {
    /**
     * Any other type string, FILE included, leaves the item seekable in AudioService.
     */
    static final String STREAM = "stream";
    static final String FILE = "file";

    final String url;
    final String title;
    final String description;
    final String link;
    final String type;

    AudioItem(String url, String title, String description, String link, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.link = link;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(link);
        out.writeString(type);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
