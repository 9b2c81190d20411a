/*
 * Runnable that reports a failed track-info fetch on the Audio571477 screen: it drops dialog 3,
 * then shows a long toast.
 */
package com.soltevo.hamid_kasri;

import android.widget.Toast;

final class Audio571464ErrorRunnable implements Runnable {
	final Audio571477 audio;

	Audio571464ErrorRunnable(Audio571477 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
