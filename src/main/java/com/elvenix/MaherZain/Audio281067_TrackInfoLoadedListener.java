package com.elvenix.MaherZain;

/**
 * Completion listener for one item's tag read. It fills the outer screen's trackInfo fields from
 * the item and, when present, from the TrackInfo, then raises showingTrackInfo, updates the
 * display and opens dialog 2 after closing dialog 3.
 */
final class Audio281067_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio281067 outer;
    final AudioItem item;
    
    Audio281067_TrackInfoLoadedListener(final Audio281067 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result empties artist, album and year, so values from an earlier track never
        // show.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for item track info.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoFields();
        // Set before showDialog, so the flag is already true when dialog 2 opens.
        this.outer.showingTrackInfo = true;
        this.outer.updateTrackInfoDisplay();
        this.outer.showDialog(2);
    }
}
