/*
 * Holds the six counters and the song title of a stream status page. parse7Html turns the page
 * into an ItemResult, and empty() gives one shared all-zero instance. All fields are final, and a
 * null title is stored as an empty string.
 */
package com.elvenix.MaherZain;

import android.text.Html;

/** A SHOUTcast v1 stream status: the seven fields of its /7.html page. */
public final class ItemResult
{
	private static final ItemResult EMPTY= new ItemResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 when a source is on air, 0 when not. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	public ItemResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners= currentListeners;
		this.status= status;
		this.peakListeners= peakListeners;
		this.maxListeners= maxListeners;
		this.uniqueListeners= uniqueListeners;
		this.bitrate= bitrate;
		this.songTitle= songTitle == null ? "" : songTitle;
	}

	/** The shared "nothing read", compared by identity. */
	public static ItemResult empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	/** Parses a 7.html page; null when it is not one. */
	public static ItemResult parse7Html(String page)
	{
		// The head block is dropped first, because its title text would survive the tag strip;
		// then every tag is removed.
		String text= page.replaceAll("(?is)<head>.*?</head>", "").replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the song title: "3,1,9,100,2,128,A, B" gives the
		// title "A, B".
		String[] fields= text.split(",", 7);
		if (fields.length != 7)
			return null;
		int[] numbers= new int[6];
		try
		{
			// Any non-numeric value among the first six fields rejects the page.
			for (int i= 0; i < 6; ++ i)
				numbers[i]= Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// fromHtml turns character entities in the title into plain characters.
		return new ItemResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
			Html.fromHtml(fields[6]).toString().trim());
	}
}
