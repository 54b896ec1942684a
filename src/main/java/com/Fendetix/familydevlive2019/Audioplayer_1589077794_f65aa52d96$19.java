package com.Fendetix.familydevlive2019;

import android.widget.Toast;

/**
 * Clears dialog 3 and shows a toast. Toast.makeText needs a thread with a Looper.
 */
final class Audioplayer_1589077794_f65aa52d96$19 implements Runnable
{
    final Audioplayer_1589077794_f65aa52d96 activity;

    Audioplayer_1589077794_f65aa52d96$19(final Audioplayer_1589077794_f65aa52d96 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
