/*
 * Keeps one CacheItem per track address and answers the CacheLoader queries and updates from it,
 * with every access to the map taken under the instance's monitor. Writers go through entry(),
 * which creates a record the first time an address appears, so setting any field of an unknown
 * address adds that address. setStatus notifies the single listener outside the lock. The records
 * travel two ways, both in insertion order: as a binary file through write and read, used by the
 * loader and saver services, and as a Parcel inside intents.
 */
package com.elvenix.MaherZain;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cache records keyed by track address; safe to use from two threads. */
public class AudioCacheMap implements CacheLoader, Parcelable
{
	/**
	 * One shared instance, not a new map per use.
	 */
	public static final AudioCacheMap EMPTY= new AudioCacheMap();
	/**
	 * read checks this first; a file starting with any other int is rejected.
	 */
	private static final int FILE_MAGIC= 0x41434D31;
	/**
	 * Static and volatile, so a path set on one thread is seen by every map on any thread.
	 */
	private static volatile String cachePath= "";

	/**
	 * LinkedHashMap keeps insertion order, so records are written in the order their addresses
	 * first appeared and are rebuilt in that same order.
	 */
	private final Map<String, CacheItem> items= new LinkedHashMap<>();
	/**
	 * Only one listener is held; setting another replaces it, and null stops notifications.
	 */
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/** Where downloads go; set once by the cache service. */
	public static void setCacheDirectory(String path)
	{
		cachePath= path;
	}

	/**
	 * Finds or inserts a blank record for the address, so a repeated address in the input updates
	 * one record and the later values win. Callers must hold the lock, except read and
	 * createFromParcel, which fill a map that no other thread can see yet.
	 */
	private CacheItem entry(String fromUri)
	{
		CacheItem item= items.get(fromUri);
		if (item == null)
		{
			item= new CacheItem(fromUri);
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized boolean containsItem(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri)
	{
		// An unknown address is never cached; otherwise the cached flag alone decides, whatever
		// the record's state.
		CacheItem item= items.get(fromUri);
		return item != null && item.cached;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String fromUri)
	{
		CacheItem item= items.get(fromUri);
		// An unknown address reports NONE, and no record is added.
		return item == null ? CacheItem.CacheState.NONE : item.state;
	}

	@Override
	public synchronized String getFilePath(String fromUri)
	{
		CacheItem item= items.get(fromUri);
		// An empty string, not null, for an unknown address.
		return item == null ? "" : item.filePath;
	}

	@Override
	public synchronized String getSourceName(String fromUri)
	{
		CacheItem item= items.get(fromUri);
		return item == null ? "" : item.sourceName;
	}

	/** A file under the cache folder named by a hash of the address, keeping its extension. */
	@Override
	public String generateFilePath(String fromUri)
	{
		String name= Uri.parse(fromUri).getLastPathSegment();
		int dot= name == null ? - 1 : name.lastIndexOf('.');
		String extension= dot < 0 ? "" : name.substring(dot);
		try
		{
			StringBuilder hash= new StringBuilder();
			// %02x gives two lowercase hex digits per byte, and negative bytes are treated as
			// unsigned, so the 20 SHA-1 bytes become 40 characters.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes("UTF-8")))
				hash.append(String.format("%02x", b));
			return getCachePath() + "/" + hash + extension;
		}
		catch (NoSuchAlgorithmException | IOException e)
		{
			// Every Java platform must provide SHA-1 and UTF-8; the checked exception is rethrown
			// unchecked, so callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getCachePath()
	{
		// A plain volatile read, so no lock is needed.
		return cachePath;
	}

	@Override
	public synchronized void setListener(CacheListener listener)
	{
		this.listener= listener;
	}

	@Override
	public synchronized void setPriority(String fromUri, int priority)
	{
		// Creates the record if it does not exist yet.
		entry(fromUri).priority= priority;
	}

	@Override
	public void setItemStatusWithPriority(String fromUri, int priority, CacheItem.CacheState status)
	{
		// Two separately locked steps, so another thread can see the new priority before the new
		// status; the listener hears only the status change.
		setPriority(fromUri, priority);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheState status)
	{
		CacheListener l;
		synchronized (this)
		{
			entry(fromUri).state= status;
			l= listener;
		}
		// Called outside the lock so a listener may call back into this map without holding up
		// other threads. It runs on whichever thread called setStatus.
		if (l != null)
			l.onStatusChanged(fromUri, status);
	}

	@Override
	public synchronized void setFilePath(String fromUri, String filePath)
	{
		entry(fromUri).filePath= filePath;
	}

	@Override
	public synchronized void setDownloaded(String fromUri, boolean downloaded)
	{
		entry(fromUri).cached= downloaded;
	}

	@Override
	public synchronized CacheItem getCacheItem(String fromUri)
	{
		CacheItem item= items.get(fromUri);
		// An unknown address gets CacheItem.empty() and adds no record; a known one returns the
		// stored record itself, so changes to it change the map.
		return item == null ? CacheItem.empty() : item;
	}

	/** Writes the records: magic, count, then each record's fields. */
	public synchronized void write(DataOutputStream out) throws IOException
	{
		// writeUTF cannot write null and limits each string to 65535 encoded bytes, so uri,
		// filePath, sourceName and state must all be non-null for the write to succeed.
		out.writeInt(FILE_MAGIC);
		out.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			out.writeUTF(item.uri);
			out.writeUTF(item.filePath);
			out.writeUTF(item.sourceName);
			out.writeInt(item.priority);
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
		}
	}

	/** Reads what write wrote; a download that was running when saved is queued again. */
	public static AudioCacheMap read(DataInputStream in) throws IOException
	{
		if (in.readInt() != FILE_MAGIC)
			throw new IOException("Not a cache file");
		AudioCacheMap map= new AudioCacheMap();
		// The count from the file drives the loop, so 0 or a negative count gives an empty map,
		// and a file cut short ends in EOFException.
		for (int n= in.readInt(); n > 0; -- n)
		{
			CacheItem item= map.entry(in.readUTF());
			item.filePath= in.readUTF();
			item.sourceName= in.readUTF();
			item.priority= in.readInt();
			item.cached= in.readBoolean();
			// valueOf throws IllegalArgumentException for an unknown name, which the loader
			// reports as ERROR.
			item.state= CacheItem.CacheState.valueOf(in.readUTF());
			// Example: DOWNLOADING on disk becomes QUEUED in memory, while every other state, the
			// cached flag and the priority load unchanged.
			if (item.state == CacheItem.CacheState.DOWNLOADING)
				item.state= CacheItem.CacheState.QUEUED;
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags)
	{
		// Same fields in the same order as write, with the cached flag sent as the int 1 or 0.
		out.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			out.writeString(item.uri);
			out.writeString(item.filePath);
			out.writeString(item.sourceName);
			out.writeInt(item.priority);
			out.writeInt(item.cached ? 1 : 0);
			out.writeString(item.state.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR= new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map= new AudioCacheMap();
			// The reads must match writeToParcel field for field. Unlike read, a DOWNLOADING state
			// is kept as it is.
			for (int n= in.readInt(); n > 0; -- n)
			{
				CacheItem item= map.entry(in.readString());
				item.filePath= in.readString();
				item.sourceName= in.readString();
				item.priority= in.readInt();
				item.cached= in.readInt() != 0;
				item.state= CacheItem.CacheState.valueOf(in.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
