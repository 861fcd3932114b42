package com.lordator.fullkicaumuraibatu;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a remote audio file, a live stream, or a podcast feed that the
 * playlist's expansion turns into remote files.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, URL, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** Parses a name of the track type arrays; an unknown name is URL for a web address, else ASSET. */
        static TrackType parse(String name, String uri) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return URLUtil.isNetworkUrl(uri) ? URL : ASSET;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    String title;
    String description;
    /** The asset's name in its playlist's folder, or the web address. */
    String uri;
    TrackType type;
    String artist;
    String album;
    String year;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The path that opens an asset: the name, inside the folder when there is one. */
    String getAssetPath(String folder) {
        return TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
    }

    boolean isShareableUrl() {
        return URLUtil.isHttpUrl(uri) || URLUtil.isHttpsUrl(uri);
    }

    boolean isCacheable() {
        return type == TrackType.URL;
    }

    boolean isSameTrack(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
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
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
