/*
 * Keeps a screen's tracks in display order plus an int array that maps play positions to track
 * indices. Under SHUFFLE every move goes through that array; otherwise positions and indices are
 * the same. next and previous move currentIndex through play order and apply the repeat mode, and
 * AudioService calls them on skips and completions. PlaylistBuilder makes a list from resource
 * arrays and fetches RSS feeds for expandable entries. PlaylistLoader saves and restores a list as
 * JSON, without the current index or the shuffled order.
 */
package com.elvenix.MaherZain;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, in display order, with a separate play order for shuffle, the current
 * track and the repeat and shuffle modes.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum AdvanceReason
	{
		/** The user asked for the next track. */
		MANUAL,
		/** The current track ended. */
		COMPLETED
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	/**
	 * Created lazily by ensureInitialized and shared by every list.
	 */
	private static Random random;

	public String id;
	public String title;
	public String description;
	public String author;
	public String image;
	public String url;
	public String category;
	public String version;
	public String created;
	/** Asset folder of the bundled tracks; the id when nothing sets it. */
	public String folder;
	public String ownerClassName;
	/** When the tracks were built or expanded, in epoch milliseconds. */
	public long lastModified;
	public ExpandMode expandMode;
	public RepeatMode repeatMode= RepeatMode.OFF;
	public ShuffleMode shuffleMode= ShuffleMode.SEQUENTIAL;
	/**
	 * AudioService writes this on every state change, so holders of the list can read the player
	 * state from it.
	 */
	public AudioService.PlaybackState playbackState= AudioService.PlaybackState.Stopped;

	/**
	 * Fixed at construction; the builder and the loader each pass in a list that nothing else
	 * holds.
	 */
	private final List<AudioItem> items;
	/** Play order: indices into items. */
	private int[] order;
	/**
	 * -1 means there is no current track; setCurrentIndex keeps it either -1 or valid.
	 */
	private int currentIndex= - 1;

	private Playlist(List<AudioItem> items)
	{
		this.items= items;
		this.order= new int[items.size()];
		// Starts as the identity order, so play order equals display order until shuffle is
		// called.
		for (int i= 0; i < order.length; ++ i)
			order[i]= i;
	}

	/** Prepares the shared state of the class. */
	public static synchronized void ensureInitialized()
	{
		// Synchronized so two threads can't both create the generator.
		if (random == null)
			random= new Random();
	}

	/** Whether the arrays hold an entry that must be expanded in the background. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
	{
		String[] types= context.getResources().getStringArray(trackTypesResId);
		String[] files= context.getResources().getStringArray(trackFilesResId);
		for (int i= 0; i < types.length; ++ i)
		{
			// A type with no matching file entry is parsed with a null file.
			if (AudioItem.TrackType.parse(types[i], i < files.length ? files[i] : null).isExpandable())
				return true;
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		// Any out-of-range index, including -1, gives null rather than an exception.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// An invalid index clears the current track instead of being clamped.
		currentIndex= isValidIndex(index) ? index : - 1;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		// The -1 check keeps isCurrentIndex(-1) false when there is no current track.
		return currentIndex != - 1 && index == currentIndex;
	}

	public String getUri(int index)
	{
		AudioItem item= getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item)
	{
		for (int i= 0; i < items.size(); ++ i)
		{
			// Matches by AudioItem.areSame and returns the first match.
			if (AudioItem.areSame(items.get(i), item))
				return i;
		}
		return - 1;
	}

	public int indexOfUri(String uri)
	{
		// A null uri matches nothing and gives -1.
		for (int i= 0; uri != null && i < items.size(); ++ i)
		{
			if (uri.equals(items.get(i).uri))
				return i;
		}
		return - 1;
	}

	/** The same object. */
	public boolean isSameInstance(Playlist other)
	{
		return this == other;
	}

	/** The same playlist: the same id, so a reloaded or expanded copy counts too. */
	public boolean isSameAs(Playlist other)
	{
		// A list with a null id matches only itself.
		return other == this || (other != null && id != null && id.equals(other.id));
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == this)
			return true;
		if (other == null || other.size() != size())
			return false;
		for (int i= 0; i < order.length; ++ i)
		{
			// Compares play-order entries and the tracks at equal display positions; the shuffle
			// and repeat modes aren't compared.
			if (order[i] != other.order[i] || ! AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	/** A new random play order that starts with the current track; the display order stays. */
	public void shuffle()
	{
		// Makes sure the shared generator exists, since shuffle may be the first use.
		ensureInitialized();
		List<Integer> indices= new ArrayList<>();
		for (int i= 0; i < items.size(); ++ i)
		{
			// Every index except the current one is shuffled: four tracks with current 2 shuffle
			// [0, 1, 3], then 2 goes in front, giving e.g. [2, 3, 0, 1].
			if (i != currentIndex)
				indices.add(i);
		}
		Collections.shuffle(indices, random);
		// With no current track, all indices are shuffled and none is put first.
		if (currentIndex != - 1)
			indices.add(0, currentIndex);
		// The new order only matters while shuffleMode is SHUFFLE; otherwise indexAt ignores the
		// array.
		for (int i= 0; i < order.length; ++ i)
			order[i]= indices.get(i);
	}

	/** The track at a place in the play order: the shuffled order, or the list's own. */
	private int indexAt(int position)
	{
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** The place of a track in the play order. */
	private int positionOf(int index)
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		for (int i= 0; i < order.length; ++ i)
		{
			if (order[i] == index)
				return i;
		}
		// Reached only when the index is absent from order; play then continues from position 0.
		return 0;
	}

	/** Moves to the previous track in play order, wrapping to the last. */
	public void previous()
	{
		int n= items.size();
		if (n == 0)
			return;
		// With no current track, previous starts from position 0 and so lands on the last track.
		int position= currentIndex == - 1 ? 0 : positionOf(currentIndex);
		// Adding n keeps the modulo non-negative: five tracks at position 0 give (0 - 1 + 5) % 5 =
		// 4.
		currentIndex= indexAt((position - 1 + n) % n);
	}

	/**
	 * Moves to the next track in play order. A track that ended is repeated with ONE_TRACK, and the
	 * end of the list wraps for a manual move or ALL_TRACKS. Returns false when playback should stop.
	 */
	public boolean next(AdvanceReason reason)
	{
		int n= items.size();
		if (n == 0)
			return false;
		if (currentIndex == - 1)
		{
			// With no current track, the first track in play order becomes current and playback
			// continues, whatever the reason.
			currentIndex= indexAt(0);
			return true;
		}
		// Under ONE_TRACK a completed track stays current, and the caller reopens it.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		int position= positionOf(currentIndex) + 1;
		if (position >= n)
		{
			// Past the end, e.g. three tracks at position 2 give 3: a completion under OFF stops,
			// while MANUAL or ALL_TRACKS wrap to position 0.
			if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF)
				return false;
			position= 0;
		}
		currentIndex= indexAt(position);
		return true;
	}

	/** Builds a playlist from the four track arrays; in the manager it also expands feeds. */
	public static class PlaylistBuilder
	{
		public String id;
		public String title;
		public String description;
		public String author;
		public String image;
		public String url;
		public String category;
		public String version;
		public String created;
		public String folder;
		public String ownerClassName;
		public long lastModified;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode= ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode= RepeatMode.OFF;

		/**
		 * Collects tracks across addTracks calls; build copies it.
		 */
		private final List<AudioItem> items= new ArrayList<>();
		/**
		 * The flags are volatile so cancel and the status checks can run on a different thread
		 * than addTracks.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean finished;
		/**
		 * Set by the first failed feed and never cleared, so build refuses the whole list.
		 */
		private boolean failed;

		/**
		 * Keeps nothing from the context; every field stays at its default.
		 */
		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id= id;
			this.title= title;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			return addTracks(context.getResources().getStringArray(filesResId), context.getResources().getStringArray(titlesResId),
				context.getResources().getStringArray(descriptionsResId), context.getResources().getStringArray(trackTypesResId));
		}

		/** Adds entry i of each array as a track; a feed entry is fetched and adds its tracks. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			running= true;
			try
			{
				// A cancel stops the loop before the next entry, and a feed exception also skips
				// all later entries.
				for (int i= 0; i < files.length && ! cancelled; ++ i)
				{
					AudioItem.TrackType type= AudioItem.TrackType.parse(entry(trackTypes, i), files[i]);
					if (type.isExpandable())
						expandFeed(files[i]);
					else
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
				}
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace();
				failed= true;
			}
			finally
			{
				running= false;
			}
			return this;
		}

		private static String entry(String[] array, int index)
		{
			// Short or null arrays and null entries give an empty string rather than an exception.
			return array != null && index < array.length && array[index] != null ? array[index] : "";
		}

		/** Reads an RSS feed: each item with an enclosure becomes a remote track. */
		private void expandFeed(String address) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection= (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				// Any reply other than 200 fails the whole build through failed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				XmlPullParser parser= Xml.newPullParser();
				// A null encoding lets the parser detect it from the document.
				parser.setInput(connection.getInputStream(), null);
				// text holds the last text event and is cleared at each start tag, so an end tag
				// takes the text directly inside its own element.
				String itemTitle= null, itemDescription= null, itemUri= null, text= null;
				boolean inItem= false;
				for (int event= parser.getEventType(); event != XmlPullParser.END_DOCUMENT && ! cancelled; event= parser.next())
				{
					String name= parser.getName();
					if (event == XmlPullParser.START_TAG)
					{
						text= null;
						if ("item".equals(name))
						{
							inItem= true;
							// Reset for each item so that values never carry over from the
							// previous one.
							itemTitle= itemDescription= itemUri= null;
						}
						else if (inItem && "enclosure".equals(name))
							itemUri= parser.getAttributeValue(null, "url");
					}
					else if (event == XmlPullParser.TEXT)
						text= parser.getText();
					else if (event == XmlPullParser.END_TAG && inItem)
					{
						// Title and description count only inside an item, so the channel's own
						// title and description are ignored.
						if ("title".equals(name))
							itemTitle= text;
						else if ("description".equals(name))
							itemDescription= text;
						else if ("item".equals(name))
						{
							inItem= false;
							// Items without an enclosure url are dropped; a missing title or
							// description becomes empty.
							if (itemUri != null)
								items.add(new AudioItem(itemUri, itemTitle == null ? "" : itemTitle.trim(),
									itemDescription == null ? "" : itemDescription.trim(), AudioItem.TrackType.URL));
						}
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** The playlist, or null when an expansion failed or was cancelled. */
		public Playlist build()
		{
			// Marks the builder finished whether or not a list is returned.
			finished= true;
			if (failed || cancelled)
				return null;
			// Copies the items so later addTracks calls can't change the built list.
			Playlist list= new Playlist(new ArrayList<>(items));
			list.id= id;
			list.title= title;
			list.description= description;
			list.author= author;
			list.image= image;
			list.url= url;
			list.category= category;
			list.version= version;
			list.created= created;
			// Without a folder, the id names the asset folder.
			list.folder= folder != null ? folder : id;
			list.ownerClassName= ownerClassName;
			// Stamped with the current time on every build.
			list.lastModified= System.currentTimeMillis();
			list.expandMode= expandMode;
			list.shuffleMode= shuffleMode;
			list.repeatMode= repeatMode;
			return list;
		}

		public void cancel()
		{
			cancelled= true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		/** Not started yet, and neither finished nor cancelled. */
		public boolean isPending()
		{
			return ! running && ! finished && ! cancelled;
		}
	}

	/** Reads and writes a playlist as JSON in the app's private files. */
	public static class PlaylistLoader
	{
		public enum PlaylistFileState
		{
			IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED
		}

		/**
		 * Public and volatile, so another thread can set CANCELLED to stop a running load.
		 */
		public volatile PlaylistFileState state= PlaylistFileState.IDLE;
		/** When the stored tracks were built or expanded, in epoch milliseconds. */
		public long lastModified;
		/**
		 * The list passed in for saving, or the one produced by load.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist= playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException
		{
			state= PlaylistFileState.LOADING;
			String json;
			try (InputStream in= context.openFileInput(filename))
			{
				ByteArrayOutputStream bytes= new ByteArrayOutputStream();
				byte[] buffer= new byte[8192];
				// Reading stops early once another thread sets CANCELLED.
				for (int n; (n= in.read(buffer)) > 0 && state != PlaylistFileState.CANCELLED; )
					bytes.write(buffer, 0, n);
				json= bytes.toString("UTF-8");
			}
			// A cancelled load returns without replacing the held playlist and without changing
			// the state.
			if (state == PlaylistFileState.CANCELLED)
				return;
			try
			{
				// A missing items, uri or lastModified raises JSONException, and an unknown mode
				// name raises IllegalArgumentException; both mark the load FAILED.
				playlist= fromJson(new JSONObject(json));
				lastModified= playlist.lastModified;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state= PlaylistFileState.FAILED;
				throw new IOException("Not a playlist file: " + filename, e);
			}
			// A cancel during parsing still wins over LOADED, although the parsed list is kept.
			if (state != PlaylistFileState.CANCELLED)
				state= PlaylistFileState.LOADED;
		}

		public Playlist read(Context context) throws IOException
		{
			// Fails until a load has succeeded or a playlist was passed to the constructor.
			if (playlist == null)
				throw new IOException("No playlist loaded");
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			state= PlaylistFileState.SAVING;
			// MODE_PRIVATE replaces any earlier file of the same name.
			try (OutputStream out= context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				state= PlaylistFileState.FAILED;
				throw new IOException(e);
			}
			state= PlaylistFileState.SAVED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistFileState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == PlaylistFileState.FAILED;
		}

		public boolean isLoading()
		{
			return state == PlaylistFileState.LOADING;
		}

		public boolean isSaving()
		{
			return state == PlaylistFileState.SAVING;
		}

		private static JSONObject toJson(Playlist list) throws JSONException
		{
			JSONObject json= new JSONObject();
			// JSONObject.put drops a key whose value is null, and fromJson reads missing keys back
			// as null (folder as the id), so null fields survive the round trip.
			json.put("lastModified", list.lastModified);
			json.put("id", list.id);
			json.put("title", list.title);
			json.put("description", list.description);
			json.put("author", list.author);
			json.put("image", list.image);
			json.put("url", list.url);
			json.put("category", list.category);
			json.put("version", list.version);
			json.put("created", list.created);
			json.put("folder", list.folder);
			json.put("ownerClassName", list.ownerClassName);
			json.put("expandMode", list.expandMode == null ? null : list.expandMode.name());
			json.put("repeatMode", list.repeatMode.name());
			json.put("shuffleMode", list.shuffleMode.name());
			JSONArray array= new JSONArray();
			// Only the tracks are written, not the current index or the play order.
			for (AudioItem item : list.items)
			{
				JSONObject o= new JSONObject();
				o.put("uri", item.uri);
				o.put("title", item.title);
				o.put("description", item.description);
				o.put("artist", item.artist);
				o.put("album", item.album);
				o.put("year", item.year);
				o.put("type", item.type.name());
				array.put(o);
			}
			json.put("items", array);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray array= json.getJSONArray("items");
			List<AudioItem> items= new ArrayList<>();
			for (int i= 0; i < array.length(); ++ i)
			{
				JSONObject o= array.getJSONObject(i);
				// uri is required; the stored type name, or null when absent, is parsed together
				// with the uri.
				String uri= o.getString("uri");
				AudioItem item= new AudioItem(uri, o.optString("title", ""), o.optString("description", ""),
					AudioItem.TrackType.parse(o.optString("type", null), uri));
				item.artist= o.optString("artist", null);
				item.album= o.optString("album", null);
				item.year= o.optString("year", null);
				items.add(item);
			}
			Playlist list= new Playlist(items);
			// Besides items, lastModified is the only required top-level value.
			list.lastModified= json.getLong("lastModified");
			list.id= json.optString("id", null);
			list.title= json.optString("title", null);
			list.description= json.optString("description", null);
			list.author= json.optString("author", null);
			list.image= json.optString("image", null);
			list.url= json.optString("url", null);
			list.category= json.optString("category", null);
			list.version= json.optString("version", null);
			list.created= json.optString("created", null);
			list.folder= json.optString("folder", list.id);
			list.ownerClassName= json.optString("ownerClassName", null);
			// expandMode is read only when present; otherwise it stays null.
			if (json.has("expandMode"))
				list.expandMode= ExpandMode.valueOf(json.getString("expandMode"));
			// Absent modes default to OFF and SEQUENTIAL.
			list.repeatMode= RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			list.shuffleMode= ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			return list;
		}
	}
}
