/*
 * Holds one track's text fields and its type, and classifies the track by its uri: an http or
 * https scheme makes it a URL, no scheme makes it an asset, and a URL that is not a live stream is
 * downloadable. isSame compares two tracks by normalized uri, ignoring case, while equals compares
 * every field exactly. The parcel methods must write and read the fields in the same order.
 */
package com.bravenix.sholawat.walisongo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable because the screen keeps it in its saved state and
 * SetRingtoneService receives it as an extra.
 */
public class AudioItem implements Parcelable
{
  public enum Type
  {
    FILE, LIVE_STREAM;

    public boolean isLiveStream()
    {
      return (this == LIVE_STREAM);
    }

    // The resource arrays name a type in lower case, e.g. "live_stream"; anything else is a file.
    static Type fromName(String name)
    {
      return ("live_stream".equalsIgnoreCase(name) ? LIVE_STREAM : FILE);
    }
  }

  /**
   * One shared instance, returned by every call to empty().
   */
  private static final AudioItem EMPTY = new AudioItem();

  public String title = "";
  public String uri = "";
  public String description = "";
  public String artist = "";
  public String album = "";
  public String year = "";
  public Type type = Type.FILE;

  public AudioItem()
  {
  }

  public AudioItem(String uri, String title, String description, Type type)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty()
  {
    return(EMPTY);
  }

  public boolean isUrl()
  {
    String lower = (uri == null) ? "" : uri.toLowerCase();
    return (lower.startsWith("http://") || lower.startsWith("https://"));
  }

  // A track without a scheme is a file in the app's assets.
  public boolean isAsset()
  {
    return ((uri != null) && (uri.length() > 0) && (!uri.contains("://")));
  }

  public boolean isDownloadable()
  {
    // A live stream never counts as downloadable, even when it has an http or https uri.
    return (isUrl() && !type.isLiveStream());
  }

  /**
   * Drops the scheme and a trailing slash, so that "http://host/a/" and "HTTPS://host/a" compare
   * equal ignoring case.
   */
  public static String normalizeUri(String uri)
  {
    String result = (uri == null) ? "" : uri.trim();
    int schemeEnd = result.indexOf("://");
    if (schemeEnd >= 0) {
      result = result.substring(schemeEnd + 3);
    }
    // Only one trailing slash is dropped, so "host/a//" becomes "host/a/".
    if (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return(result);
  }

  public static boolean isSame(AudioItem a, AudioItem b)
  {
    // Two nulls count as the same track; a null and a track do not.
    if ((a == null) || (b == null)) {
      return (a == b);
    }
    return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof AudioItem)) {
      return false;
    }
    AudioItem item = (AudioItem) other;
    return (ObjectUtils.equal(title, item.title) && ObjectUtils.equal(uri, item.uri)
        && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
        && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year) && (type == item.type));
  }

  @Override
  public int hashCode()
  {
    // Built from uri alone, which keeps it consistent with equals, because equal items share a
    // uri; a null uri hashes to 0.
    return ((uri == null) ? 0 : uri.hashCode());
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(title);
    out.writeString(uri);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    // The type is written by its constant name, so renaming a constant leaves saved state
    // unreadable.
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    public AudioItem createFromParcel(Parcel in)
    {
      AudioItem item = new AudioItem();
      item.title = in.readString();
      item.uri = in.readString();
      item.description = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      // Type.valueOf throws IllegalArgumentException on a name it does not know.
      item.type = Type.valueOf(in.readString());
      return item;
    }

    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
