/*
 * Answers the media store authority by keeping each inserted ContentValues row and a new empty
 * temporary .mp3 file in two parallel lists. insert returns the given uri with the row count
 * appended, so ids start at 1 and the first insert yields .../1. openFile subtracts one to turn
 * that id back into a list index and opens the file in the requested mode, letting the caller
 * write the track into it. Queries return null, every type is audio/mpeg, and delete and update
 * change nothing.
 */
package com.elvenix.MaherZain;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store for the host: keeps each inserted row and its file. */
public class MediaStoreStandIn extends ContentProvider
{
	final List<ContentValues> rows= new ArrayList<>();
	final List<File> files= new ArrayList<>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		rows.add(values);
		try
		{
			files.add(File.createTempFile("media", ".mp3"));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return "audio/mpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}
}
