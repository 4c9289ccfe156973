package com.elvenix.MaherZain;

    /**
     * Fallback that shows dialog 2 with only the item's title and description.
     */
    final class Audio281062$18
    implements Runnable
    {
        final Audio281062 outer;
        final AudioItem val$audioItem;
        
        Audio281062$18(final Audio281062 audio281062, final AudioItem val$audioItem) {
            super();
            this.outer = audio281062;
            this.val$audioItem = val$audioItem;
        }
        
        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.clearTrackInfo();
            this.outer.updateTrackInfoDisplay();
            this.outer.trackTitle = this.val$audioItem.title;
            // Cleared explicitly so the dialog shows nothing left over from an earlier track.
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
            this.outer.trackShoutcast = "";
            this.outer.trackDescription = this.val$audioItem.description;
            this.outer.refreshTrackInfoFields();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }
