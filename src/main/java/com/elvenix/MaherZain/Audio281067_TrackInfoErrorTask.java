/*
 * Runnable that closes dialog 3 on the outer screen and shows the unable_to_get_track_info message
 * as a long toast; it carries no item.
 */
package com.elvenix.MaherZain;

import android.widget.Toast;

final class Audio281067_TrackInfoErrorTask implements Runnable {
    final Audio281067 outer;
    
    Audio281067_TrackInfoErrorTask(final Audio281067 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
