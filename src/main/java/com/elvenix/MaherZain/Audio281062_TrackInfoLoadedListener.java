/*
 * Completion listener for one item's tag read. It closes dialog 3 and resets the outer screen's
 * track fields. The title and description come from the captured item, and artist, album and year
 * come from the TrackInfo when there is one. It then refreshes the fields, raises
 * showingTrackInfo, updates the display and opens dialog 2.
 */
package com.elvenix.MaherZain;

    /**
     * Fills the outer screen's track fields for one audio item and opens dialog 2.
     */
    final class Audio281062_TrackInfoLoadedListener
    implements TrackInfoListener
    {
        final Audio281062 outer;
        /**
         * Supplies the title and description whatever the tag read returns, so the dialog names
         * the track even without tags.
         */
        final AudioItem audioItem;
        
        Audio281062_TrackInfoLoadedListener(final Audio281062 outer, final AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }
        
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // removeDialog also drops the managed instance of dialog 3, so it is rebuilt if shown
            // again.
            this.outer.removeDialog(3);
            this.outer.clearTrackInfo();
            this.outer.trackTitle = this.audioItem.title;
            // A null result clears artist, album and year, so values from an earlier track never
            // show.
            if (info != null) {
                // Tag values are copied unchanged from the TrackInfo.
                this.outer.trackArtist = info.artist;
                this.outer.trackAlbum = info.album;
                this.outer.trackYear = info.year;
            }
            else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackYear = "";
            }
            // Always empty for an item, whatever its tags contain.
            this.outer.trackShoutcast = "";
            this.outer.trackDescription = this.audioItem.description;
            this.outer.refreshTrackInfoFields();
            // Set before showDialog so the dialog is built in track-info mode.
            this.outer.showingTrackInfo = true;
            // Runs after the fields and the flag are set, unlike the fallback task, which updates
            // the display before filling them.
            this.outer.updateTrackInfoDisplay();
            this.outer.showDialog(2);
        }
    
    }
