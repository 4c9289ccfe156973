/*
 * Reads tags in one forward pass over the stream. If the stream starts with an ID3v2 header, the
 * whole tag is read and its text frames fill the four fields. Any field still missing makes it
 * read to the end, keeping only the last 128 bytes for an ID3v1 TAG block. v2 values always take
 * precedence over v1.
 */
package com.elvenix.MaherZain;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The ID3 tags of a track; any field may be null. */
public final class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String title, String artist, String album, String year)
	{
		this.title= title;
		this.artist= artist;
		this.album= album;
		this.year= year;
	}

	/**
	 * Reads the ID3v2 tag at the start of the stream and, for what it lacks, the ID3v1 tag in its
	 * last 128 bytes. Null when the file has neither.
	 */
	static TrackInfo read(InputStream stream) throws IOException
	{
		DataInputStream in= new DataInputStream(stream);
		String[] fields= new String[4];
		byte[] header= new byte[10];
		int got= readUpTo(in, header);
		// Kept when there is no v2 tag, because these bytes may belong to the final 128, e.g. a
		// 128-byte file that is only a TAG block.
		byte[] carry= Arrays.copyOf(header, got);
		if (got == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
		{
			// Tag size is the 28-bit syncsafe value in bytes 6 to 9, not counting the 10-byte
			// header; readFully throws EOFException if the stream ends early.
			byte[] tag= new byte[syncsafe(header, 6)];
			in.readFully(tag);
			readV2(tag, header[3], fields);
			carry= new byte[0];
		}
		if (fields[0] == null || fields[1] == null || fields[2] == null || fields[3] == null)
		{
			byte[] last= lastBytes(in, carry, 128);
			if (last.length == 128 && last[0] == 'T' && last[1] == 'A' && last[2] == 'G')
			{
				// ID3v1 offset and length pairs for title, artist, album and year, all read as
				// Latin-1.
				int[][] slots= { {3, 30}, {33, 30}, {63, 30}, {93, 4}};
				for (int i= 0; i < 4; ++ i)
				{
					if (fields[i] == null)
						fields[i]= text(last, slots[i][0], slots[i][1], StandardCharsets.ISO_8859_1);
				}
			}
		}
		if (fields[0] == null && fields[1] == null && fields[2] == null && fields[3] == null)
			return null;
		return new TrackInfo(fields[0], fields[1], fields[2], fields[3]);
	}

	/**
	 * Fills as much of the buffer as the stream allows and returns the count, which is less than
	 * its length for a short stream.
	 */
	private static int readUpTo(InputStream in, byte[] buffer) throws IOException
	{
		int got= 0;
		for (int n; got < buffer.length && (n= in.read(buffer, got, buffer.length - got)) > 0; )
			got+= n;
		return got;
	}

	/**
	 * A sliding window: once it holds more than 4 × count bytes (512 for 128) it is cut back to
	 * the last count, so memory stays bounded over a whole file. It returns fewer than count bytes
	 * if the stream is shorter.
	 */
	private static byte[] lastBytes(InputStream in, byte[] start, int count) throws IOException
	{
		ByteArrayOutputStream window= new ByteArrayOutputStream();
		window.write(start);
		byte[] buffer= new byte[16384];
		for (int n; (n= in.read(buffer)) > 0; )
		{
			window.write(buffer, 0, n);
			if (window.size() > 4 * count)
			{
				byte[] all= window.toByteArray();
				window.reset();
				window.write(all, all.length - count, count);
			}
		}
		byte[] all= window.toByteArray();
		return Arrays.copyOfRange(all, Math.max(0, all.length - count), all.length);
	}

	private static int syncsafe(byte[] b, int at)
	{
		// 7 bits per byte, e.g. bytes 00 00 02 01 give 2 << 7 | 1 = 257.
		return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
	}

	/** Text frames TIT2, TPE1, TALB and TYER or TDRC (TT2, TP1, TAL, TYE in version 2.2). */
	private static void readV2(byte[] tag, int version, String[] fields)
	{
		// Version 2 uses 3-letter ids and 6-byte frame headers with a 24-bit size; versions 3 and
		// 4 use 10-byte headers, with a plain 32-bit size in 3 and a syncsafe size in 4.
		String[] ids= version == 2 ? new String[] {"TT2", "TP1", "TAL", "TYE"} : new String[] {"TIT2", "TPE1", "TALB", "TYER"};
		int idLength= version == 2 ? 3 : 4;
		int headerLength= version == 2 ? 6 : 10;
		// A zero byte marks padding, and fewer bytes than one frame header left also ends the
		// scan.
		for (int at= 0; at + headerLength <= tag.length && tag[at] != 0; )
		{
			String id= new String(tag, at, idLength, StandardCharsets.ISO_8859_1);
			int size;
			if (version == 2)
				size= (tag[at + 3] & 0xff) << 16 | (tag[at + 4] & 0xff) << 8 | (tag[at + 5] & 0xff);
			else if (version == 4)
				size= syncsafe(tag, at + 4);
			else
				size= (tag[at + 4] & 0xff) << 24 | (tag[at + 5] & 0xff) << 16 | (tag[at + 6] & 0xff) << 8 | (tag[at + 7] & 0xff);
			int data= at + headerLength;
			// A non-positive size, e.g. a 32-bit size with the top bit set, or a frame running
			// past the tag stops the scan; fields found so far are kept.
			if (size <= 0 || data + size > tag.length)
				break;
			// TDRC fills the year slot. The first frame per slot wins.
			int slot= Arrays.asList(ids).indexOf("TDRC".equals(id) ? "TYER" : id);
			if (slot >= 0 && fields[slot] == null)
				fields[slot]= frameText(tag, data, size);
			at= data + size;
		}
	}

	private static String frameText(byte[] tag, int at, int size)
	{
		// The first data byte is the encoding: 1 is UTF-16 with a byte-order mark, 2 is UTF-16BE,
		// 3 is UTF-8, and anything else is read as Latin-1.
		switch (tag[at])
		{
			case 1:
				return text(tag, at + 1, size - 1, StandardCharsets.UTF_16);
			case 2:
				return text(tag, at + 1, size - 1, StandardCharsets.UTF_16BE);
			case 3:
				return text(tag, at + 1, size - 1, StandardCharsets.UTF_8);
			default:
				return text(tag, at + 1, size - 1, StandardCharsets.ISO_8859_1);
		}
	}

	private static String text(byte[] bytes, int at, int length, Charset charset)
	{
		String s= new String(bytes, at, length, charset);
		// Cuts at the first NUL and trims, and an empty result becomes null, so zero-padded v1
		// slots read as missing.
		int end= s.indexOf('\0');
		s= (end < 0 ? s : s.substring(0, end)).trim();
		return s.length() == 0 ? null : s;
	}
}
