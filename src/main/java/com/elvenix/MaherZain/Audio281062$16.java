package com.elvenix.MaherZain;

    /**
     * Playlist callback bound to one audio item, used to show its track info.
     */
    final class Audio281062$16
    implements ItemResultCallback
    {
        final Audio281062 outer;
        final AudioItem val$audioItem;
        
        Audio281062$16(final Audio281062 outer, final AudioItem audioItem) {
            this.outer = outer;
            this.val$audioItem = audioItem;
        }
        
        @Override
        public final void onResult(final ItemResult list) {
            this.outer.showTrackInfo(this.val$audioItem, list);
        }
        
        // Keeps the raw response for error codes -3 and -1
        @Override
        public final void onError(final String html, final int error) {
            // Any other error code is dropped without a message or stored response.
            switch (error) {
                case -3:
                case -1: {
                    this.outer.lastBadHtml = html;
                    break;
                }
                default:
                    break;
            }
        }
    
    }
