package com.mivorio.dev731714.app806925;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri), what kind of source it is (type) and the texts shown
 * for it.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of source, named in a screen's _track_types array: "asset" (a file bundled under
     * assets/), "remote" (a file served over http) or "stream" (a live stream).
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /** The type for a _track_types word; an unknown word reads as a remote file. */
        static TrackType fromWord(String word) {
            if ("asset".equals(word)) {
                return ASSET;
            }
            return "stream".equals(word) ? STREAM : REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The placeholder for "no track": it matches no track of any playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be downloaded into the cache; assets and live streams can't. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** A track with a web address worth sharing or showing. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
