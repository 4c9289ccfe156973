package com.elvenix.MaherZain;

/**
 * Runnable for showing an item without tags. It closes dialog 3, clears and updates the display,
 * then fills the trackInfo fields from the item's title and description, with the rest empty.
 * After a refresh it raises showingTrackInfo and opens dialog 2.
 */
final class Audio281067_TrackInfoFallbackTask implements Runnable {
    final Audio281067 outer;
    final AudioItem item;
    
    Audio281067_TrackInfoFallbackTask(final Audio281067 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // The display update runs before the fields are assigned, the reverse of the loaded
        // listener's order.
        this.outer.updateTrackInfoDisplay();
        this.outer.trackInfoTitle = this.item.title;
        // Cleared explicitly, so nothing from an earlier track remains in the dialog.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
