package com.elvenix.MaherZain;

    /**
     * Fallback that shows dialog 2 with only the item's title and description.
     */
    final class Audio281064$18
    implements Runnable
    {
        final Audio281064 outer;
        final AudioItem val$audioItem;
        
        Audio281064$18(final Audio281064 audio281064, final AudioItem val$audioItem) {
            super();
            this.outer = audio281064;
            this.val$audioItem = val$audioItem;
        }
        
        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.clearTrackInfo();
            this.outer.updateTrackInfoDisplay();
            this.outer.trackInfoTitle = this.val$audioItem.title;
            // Cleared explicitly so the dialog shows nothing left over from an earlier track.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.val$audioItem.description;
            this.outer.refreshTrackInfoFields();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }
