package com.mivorio.dev455392.app803231;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address ({@link #uri}: asset name or URL), its texts and its kind.
 * Parcelable so screens can hand it to services in intents.
 */
public class AudioItem implements Parcelable {
    /**
     * Has a null uri, so isSameAs is false against it and same() matches it only by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    AudioItem(TrackType trackType, String uri, String title, String description) {
        this.trackType = trackType;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The shared item that stands for "no track"; it is the same track as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * True for a remote file, the only kind that may be downloaded into the cache.
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /**
     * True when {@link #uri} is a web address worth adding to a share text.
     */
    public boolean hasShareableUrl() {
        return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM;
    }

    /**
     * Same track: same address, title and kind.
     */
    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, not even another null uri; description, artist, album and year
        // are not compared.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title))
                && trackType == other.trackType;
    }

    /**
     * Null-safe {@link #isSameAs}: two nulls are the same, one null is not.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        // Identity is checked first, so an item with a null uri is still the same as itself.
        return a == null ? b == null : a == b || a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written as its name, or null; createFromParcel must read the fields in
        // exactly this order.
        out.writeString(trackType == null ? null : trackType.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String type = in.readString();
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(type == null ? null : TrackType.valueOf(type),
                    in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
