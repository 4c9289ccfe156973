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
        // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
