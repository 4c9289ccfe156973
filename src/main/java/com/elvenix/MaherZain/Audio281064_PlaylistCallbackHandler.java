/*
 * Adapter from ItemResultCallback to one outer screen and one item. A successful result goes to
 * the outer screen's showTrackInfo together with the captured item. The raw response text is kept
 * in lastBadHtml for two error codes.
 */
package com.elvenix.MaherZain;

    /**
     * Playlist callback bound to one audio item, used to show its track info.
     */
    final class Audio281064_PlaylistCallbackHandler
    implements ItemResultCallback
    {
        final Audio281064 outer;
        /**
         * Captured at construction, so each result is paired with the item this handler was
         * created for.
         */
        final AudioItem audioItem;
        
        Audio281064_PlaylistCallbackHandler(final Audio281064 outer, final AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }
        
        @Override
        public final void onResult(final ItemResult list) {
            this.outer.showTrackInfo(this.audioItem, list);
        }
        
        // Keeps the raw response for error codes -3 and -1
        @Override
        public final void onError(final String html, final int error) {
            // Any other error code is dropped without a message or stored response.
            switch (error) {
                case -3:
                case -1: {
                    // Overwrites any earlier stored response, so only the latest one is kept.
                    this.outer.lastBadHtml = html;
                    break;
                }
                default:
                    break;
            }
        }
    }
