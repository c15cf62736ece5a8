package com.mivorio.dev137436.app216468;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable item: a stream or a file at url, with its title, description and web link.
 */
public class AudioItem implements Parcelable {
    final String url;
    final String title;
    final String description;
    final String link;
    final boolean stream;

    AudioItem(String url, String title, String description, String link, boolean stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.link = link;
        this.stream = stream;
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
        out.writeInt(stream ? 1 : 0);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
