/*
 * Describes one playlist track: its address, display text, optional tags and a TrackType that
 * decides how it plays and whether it may be cached. Two items count as the same track when their
 * address and type match; title and tags play no part, and the shared empty item matches only
 * itself. Items cross component boundaries as Parcels, and a missing type is derived again from
 * the address.
 */
package com.elvenix.MaherZain;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
	/** The values of the *_track_types arrays. */
	public enum TrackType
	{
		/** A file bundled in the assets, under the playlist folder. */
		ASSET,
		/** A remote file. */
		URL,
		/** A live stream. */
		STREAM,
		/** A feed that the playlist manager expands into tracks. */
		PODCAST;

		/** Case-insensitive; an unknown or empty token is a remote file for a web address, else an asset. */
		public static TrackType parse(String token, String uri)
		{
			if (token != null)
			{
				for (TrackType type : values())
				{
					// Example: " Stream " matches STREAM after the trim, while "video" matches
					// nothing and falls through to the address test below.
					if (type.name().equalsIgnoreCase(token.trim()))
						return type;
				}
			}
			return isWebUri(uri) ? URL : ASSET;
		}

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		public boolean isExpandable()
		{
			return this == PODCAST;
		}
	}

	/**
	 * matches() rejects this instance by identity, so an item with the same address and type is
	 * still not the same track.
	 */
	private static final AudioItem EMPTY= new AudioItem("", "", "", TrackType.ASSET);

	/**
	 * Public and mutable; the constructor leaves artist, album and year null until someone sets
	 * them.
	 */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri= uri;
		this.title= title;
		this.description= description;
		this.type= type;
	}

	/** The shared "no item", which matches no real track. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same because a == b, while a null and a non-null never do.
		return a == b || (a != null && a.matches(b));
	}

	private static boolean isWebUri(String uri)
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean hasWebUri()
	{
		return isWebUri(uri);
	}

	/** A remote file that can be saved in the cache; live streams and feeds cannot. */
	public boolean isDownloadable()
	{
		// Example: a STREAM with an https address is not downloadable, and neither is a URL-typed
		// item whose address lacks http(s).
		return hasWebUri() && type == TrackType.URL;
	}

	/** The same track: the same instance, or the same address and type. */
	public boolean matches(AudioItem other)
	{
		if (other == this)
			return true;
		// A null uri never matches another instance, even one whose uri is also null.
		if (other == null || this == EMPTY || other == EMPTY || uri == null)
			return false;
		// Example: the same address typed once as URL and once as STREAM gives two different
		// tracks.
		return uri.equals(other.uri) && type == other.type;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// A null type is written as a null string, which the reader detects and replaces with a
		// type derived from the address.
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR= new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The read order must match writeToParcel exactly: uri, title, description, then the
			// three tags, then the type name.
			AudioItem item= new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist= in.readString();
			item.album= in.readString();
			item.year= in.readString();
			String type= in.readString();
			// A non-null name goes through valueOf, which throws IllegalArgumentException for a
			// name this build does not know.
			item.type= type == null ? TrackType.parse(null, item.uri) : TrackType.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
