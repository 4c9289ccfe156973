/*
 * Binds one item to an ItemResultCallback for the outer screen: a result goes to showTrackInfo
 * with that item, and two error codes keep the raw text in lastErrorHtml.
 */
package com.elvenix.MaherZain;

/**
 * Passes the fetched result for the captured item back to the outer activity.
 */
final class Audio281067_PlaylistCallbackHandler implements ItemResultCallback {
    final Audio281067 outer;
    /**
     * Fixed at construction, so a result is always paired with this item.
     */
    final AudioItem item;
    
    Audio281067_PlaylistCallbackHandler(final Audio281067 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ItemResult itemResult) {
        this.outer.showTrackInfo(this.item, itemResult);
    }
    
    @Override
    public final void onError(final String html, final int error) {
        // Only codes -3 and -1 keep the message text; every other error code is ignored.
        switch (error) {
            case -3:
            case -1: {
                // Overwrites any earlier stored text; only the latest is kept.
                this.outer.lastErrorHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
