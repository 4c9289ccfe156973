package com.elvenix.MaherZain;

/**
 * Passes the fetched result for the captured item back to the outer activity.
 */
final class Audio281067$16 implements ItemResultCallback {
    final /* synthetic */ Audio281067 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio281067$16(final Audio281067 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final ItemResult itemResult) {
        this.this$0.showTrackInfo(this.val$item, itemResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the message text; every other error code is ignored.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastErrorHtml = s;
                break;
            }
            default:
                break;
        }
    }
}
