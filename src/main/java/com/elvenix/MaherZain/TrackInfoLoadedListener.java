/*
 * Applies a track-info lookup to an Audio281065: title and description come from the AudioItem,
 * artist, album and year from the TrackInfo, then fields are refreshed and dialog 2 replaces
 * dialog 3.
 */
package com.elvenix.MaherZain;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio281065 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio281065 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left empty.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoDisplay();
        audio.showDialog(2);
    }
}
