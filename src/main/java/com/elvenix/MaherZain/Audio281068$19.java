package com.elvenix.MaherZain;

import android.widget.Toast;

final class Audio281068$19 implements Runnable {
    final /* synthetic */ Audio281068 this$0;
    
    Audio281068$19(final Audio281068 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
