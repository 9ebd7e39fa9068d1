/*
 * Describes one track with plain public fields and classifies its uri: http or https is remote, a
 * uri with no scheme is an asset, and only remote ones are shareable. isSameItem compares tracks
 * by normalized uri alone, while equals and hashCode use every field. The Parcel constructor must
 * read the fields in the exact order writeToParcel writes them.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a sound in the app's assets, a remote file or a live stream. It is
 * Parcelable because the activity keeps it in its saved state and sends it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in the track types array as "audio" or "live_stream".
     */
    public enum TrackType {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Any name other than "live_stream" is a plain audio track.
         */
        public static TrackType fromName(String name) {
            // Letter case does not matter: "LIVE_STREAM" and "Live_Stream" both give LIVE_STREAM,
            // and null gives AUDIO.
            return "live_stream".equalsIgnoreCase(name) ? LIVE_STREAM : AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes AUDIO, so writeToParcel's trackType.name() has a value for items
        // built here.
        this.trackType = (trackType != null) ? trackType : TrackType.AUDIO;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        trackType = TrackType.valueOf(in.readString());
    }

    /**
     * An item with no uri and no title, for "nothing is playing".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /**
     * http and https addresses are remote, whatever their letter case.
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A uri with no scheme names a file in the app's assets, inside the playlist folder when one
     * is set.
     */
    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !uri.contains("://");
    }

    /**
     * Only a remote address means anything to whoever the text is shared with.
     */
    public boolean hasShareableUri() {
        return isRemote();
    }

    /**
     * Trims the uri, lowercases its scheme and drops a trailing slash, so "HTTP://a.b/x/" and
     * "http://a.b/x" compare equal.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        // normalizeScheme lowercases only the scheme, so host and path keep their case;
        // isSameItem's equalsIgnoreCase covers that.
        String normalized = Uri.parse(uri.trim()).normalizeScheme().toString();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when both are null, or their normalized uris match ignoring
     * case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // Reached only when the two are not the same object; a null item or a null uri on either
        // side never matches.
        if ((a == null) || (b == null) || (a.uri == null) || (b.uri == null)) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameItem, every field counts here, so two items with the same uri but different
        // titles are not equal.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year) && (trackType == other.trackType);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, trackType});
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The name, not the ordinal, is written; the Parcel constructor reads it back with
        // valueOf, which throws IllegalArgumentException on an unknown name.
        dest.writeString(trackType.name());
    }

    /**
     * Android looks up this static CREATOR field to rebuild items from a Parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
