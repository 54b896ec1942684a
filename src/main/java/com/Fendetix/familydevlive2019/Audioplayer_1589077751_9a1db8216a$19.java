package com.Fendetix.familydevlive2019;

import android.widget.Toast;

final class Audioplayer_1589077751_9a1db8216a$19
        implements Runnable
{
    final Audioplayer_1589077751_9a1db8216a activity;

    Audioplayer_1589077751_9a1db8216a$19(Audioplayer_1589077751_9a1db8216a activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The dialog is removed first, then the error message is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
