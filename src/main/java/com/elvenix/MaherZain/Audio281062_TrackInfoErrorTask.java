/*
 * Holds only a reference to the outer screen and acts on it when run; it carries no item state.
 */
package com.elvenix.MaherZain;

import android.widget.Toast;

    /**
     * Closes dialog 3 and reports the failure in a long toast.
     */
    final class Audio281062_TrackInfoErrorTask
    implements Runnable
    {
        final Audio281062 outer;
        
        Audio281062_TrackInfoErrorTask(final Audio281062 outer) {
            this.outer = outer;
        }
        
        @Override
        public final void run() {
            // removeDialog, unlike dismissDialog, also discards the managed dialog, so a later
            // showDialog(3) builds it afresh.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
