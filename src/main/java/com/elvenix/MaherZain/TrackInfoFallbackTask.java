/*
 * Runnable that fills the track-info fields of an Audio281065 from the AudioItem alone, with empty
 * artist, album, year and shoutcast, then refreshes them and shows dialog 2 after removing dialog
 * 3.
 */
package com.elvenix.MaherZain;

final class TrackInfoFallbackTask implements Runnable {
    final Audio281065 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio281065 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.updateTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
