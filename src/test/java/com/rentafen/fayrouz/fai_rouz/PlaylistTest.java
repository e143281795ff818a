/*
 * Checks Playlist's play order on small playlists from list, whose tracks are named t0.wav, t1.wav
 * and so on. Each test steers the order with setCurrentIndex, the repeatMode and shuffleMode
 * fields, shuffle, advance and previous. It reads the order back with getCurrentIndex after every
 * step, so the asserts trace one sequence of calls.
 */
package com.rentafen.fayrouz.fai_rouz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The play order rules of Playlist: advancing and going back under the shuffle and repeat modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist list(int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
		}
		// For example, list(3) passes the names t0.wav, t1.wav and t2.wav as each of the first
		// three arrays, with an empty fourth array.
		return new Playlist.PlaylistExpander("folder", "Owner").addTracks(files, files, files, new String[0]).build();
	}

	@Test
	public void repeatModesDecideWhatFollowsTheLastTrack() {
		Playlist p = list(3);
		p.setCurrentIndex(2);
		// With repeatMode still at its starting value, a track ending on index 2 of 3 returns
		// false and leaves the index at 2.
		assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK a natural end replays index 2, while a MANUAL advance still moves on and
		// wraps from the last track to 0.
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		// Under ALL_TRACKS, previous from index 0 wraps back to the last index, 2.
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleStartsFromTheCurrentTrackAndPlaysEachOnce() {
		Playlist p = list(6);
		p.setCurrentIndex(4);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The loop below puts index 4 into played first and needs every later index to be new, so
		// the shuffled order must begin at the current track.
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		while (p.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(6, played.size());
		int last = p.getCurrentIndex();
		// Back one and forward one returns to the last shuffled track; one more MANUAL advance
		// wraps to the start of the shuffled order, index 4.
		p.previous();
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(last, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(4, p.getCurrentIndex());

		Playlist same = list(6);
		// A fresh list(6) holds the same tracks, so isSamePlaylist is true. p's order starts at 4,
		// so it cannot equal 0 to 5, and hasSameOrder is false; two unshuffled lists share their
		// order.
		assertTrue(same.isSamePlaylist(p));
		assertFalse(same.matches(p));
		assertFalse(same.hasSameOrder(p));
		assertTrue(same.hasSameOrder(list(6)));
	}

	@Test
	public void aPlaylistEntryIsExpandedFromTheAssetFolder() {
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
				R.array.Audio629668_track_types, R.array.Audio629668_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
				R.array.Audio629669_track_types, R.array.Audio629669_track_files));
		// The two entries under this folder end as two items: an asset track titled Tone, and a
		// second track that can be cached.
		Playlist p = new Playlist.PlaylistExpander("Audio629668/playlist_0", "Owner")
				.addTracks(new String[] {"playlist.m3u", "missing.m3u"}, new String[0], new String[0],
						new String[] {"playlist", "playlist"}).build();
		assertEquals(2, p.size());
		assertEquals("Tone", p.getItem(0).title);
		assertTrue(p.getItem(0).isAsset());
		assertTrue(p.getItem(1).isCacheable());
	}
}
