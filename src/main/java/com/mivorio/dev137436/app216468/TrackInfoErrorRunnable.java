/*
 * Runnable that removes dialog 3 from the Radio23744 activity and shows a long toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev137436.app216468;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio23744 radio;

	TrackInfoErrorRunnable(Radio23744 _radio) {
		this.radio = _radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	    		
	}
}
