/*
 * Forwards a lookup result for one AudioItem to an Audio281065 to show its track info; error codes
 * -1 and -3 store the message in lastBadHtml, other codes are ignored.
 */
package com.elvenix.MaherZain;

final class PlaylistCallbackHandler implements ItemResultCallback {
    final Audio281065 audio;
    final AudioItem item;

    PlaylistCallbackHandler(Audio281065 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult data) {
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -1 ->
                    audio.lastBadHtml = message;
            case -3 ->
                    audio.lastBadHtml = message;
        }
    }
}
