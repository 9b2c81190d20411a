package com.soltevo.hamid_kasri;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of the track info dialog.
 */
final class Audio571478ErrorRunnable implements Runnable {
    final Audio571478 owner;

    Audio571478ErrorRunnable(Audio571478 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio571478.AUDIO_PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
