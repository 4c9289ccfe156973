/*
 * Runnable that removes dialog 3 on an Audio281065 and shows unable_to_get_track_info as a long
 * toast.
 */
package com.elvenix.MaherZain;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio281065 audio;

    TrackInfoErrorTask(Audio281065 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
