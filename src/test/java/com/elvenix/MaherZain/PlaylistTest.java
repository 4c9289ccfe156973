/*
 * Checks Playlist's movement rules on playlists built from n generated localhost URLs, which serve
 * as both files and titles. The tests cover how next and previous follow the repeat mode, how
 * shuffle changes the visiting order but not the items, and how instance identity differs from id
 * sameness.
 */
package com.elvenix.MaherZain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist list(int n)
	{
		String[] files= new String[n];
		for (int i= 0; i < n; ++ i)
			files[i]= "http://localhost/t" + i + ".mp3";
		Playlist.PlaylistBuilder builder= new Playlist.PlaylistBuilder("id", "title");
		return builder.addTracks(files, files, new String[0], new String[0]).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist p= list(3);
		// A completed advance on a new list lands on index 0.
		p.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// At the end: OFF stops, a manual move and ALL_TRACKS wrap
		assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode= Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode= Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 0 on a completed advance, but a MANUAL one still moves to 1. Two
		// previous steps from 1 then wrap past 0 to 2.
		p.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());
		p.previous();
		p.previous();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce()
	{
		Playlist p= list(8);
		p.setCurrentIndex(5);
		p.shuffleMode= Playlist.ShuffleMode.SHUFFLE;
		// Shuffle changes only the visiting order. Index 5 stays current and item 0 is still t0,
		// and eight manual steps see all eight indexes before returning to 5.
		p.shuffle();
		assertEquals(5, p.getCurrentIndex());
		assertEquals("http://localhost/t0.mp3", p.getItem(0).uri);
		Set<Integer> seen= new HashSet<>();
		for (int i= 0; i < 8; ++ i)
		{
			seen.add(p.getCurrentIndex());
			p.next(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(8, seen.size());
		assertEquals(5, p.getCurrentIndex());
		assertFalse(p.hasSameOrder(list(8)));
		assertTrue(p.hasSameOrder(p));
	}

	@Test
	public void identityComparesObjectsAndSamenessComparesIds()
	{
		Playlist a= list(2), b= list(2);
		assertTrue(a.isSameAs(b));
		assertFalse(a.isSameInstance(b));
		assertFalse(a.isSameAs(null));
		assertEquals(1, a.indexOf(b.getItem(1)));
		assertEquals(- 1, a.indexOf(AudioItem.empty()));
		assertFalse(a.getItem(0).matches(AudioItem.empty()));
	}
}
