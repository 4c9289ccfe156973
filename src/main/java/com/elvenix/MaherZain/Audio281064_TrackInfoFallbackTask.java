/*
 * Works only through the outer screen's shared trackInfo fields, in a fixed order. It closes
 * dialog 3, clears and updates the display, assigns each field, refreshes, raises showingTrackInfo
 * and then opens dialog 2.
 */
package com.elvenix.MaherZain;

    /**
     * Fallback that shows dialog 2 with only the item's title and description.
     */
    final class Audio281064_TrackInfoFallbackTask
    implements Runnable
    {
        final Audio281064 outer;
        /**
         * The item whose title and description fill the dialog, fixed when the task is made.
         */
        final AudioItem audioItem;
        
        Audio281064_TrackInfoFallbackTask(final Audio281064 outer, final AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }
        
        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.clearTrackInfo();
            // Here the display update runs before the fields are assigned, the reverse of the
            // loaded listener's order.
            this.outer.updateTrackInfoDisplay();
            this.outer.trackInfoTitle = this.audioItem.title;
            // Cleared explicitly so the dialog shows nothing left over from an earlier track.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.audioItem.description;
            this.outer.refreshTrackInfoFields();
            // Raised only after every field is set, immediately before dialog 2 opens.
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }
