/*
 * Shows track info for an item without looking up details. It closes dialog 3, stops volume
 * control, fills the title and description from the item, blanks the other fields and shows dialog
 * 2.
 */
package com.mivorio.dev137436.app216468;

final class TrackInfoRunnable implements Runnable {

	final Radio23744 radio;
	final AudioItem item;
	
	TrackInfoRunnable(Radio23744 _radio, AudioItem _item) {
		this.radio = _radio;
		this.item = _item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.removeMessages();

		radio.stopVolumeControl();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
