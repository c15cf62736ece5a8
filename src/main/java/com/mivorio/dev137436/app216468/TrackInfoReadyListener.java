/*
 * Listener that runs once track details arrive. It closes dialog 3, clears pending messages, fills
 * the activity's track info fields from the item and the details, and then shows dialog 2.
 */
package com.mivorio.dev137436.app216468;

final class TrackInfoReadyListener implements TrackDetailsListener {

	final Radio23744 radio;
	final AudioItem item;
	
	TrackInfoReadyListener(Radio23744 _radio, AudioItem _item) {
		this.radio = _radio;
		this.item = _item;
	}

	@Override
	public final void onTrackDetails(TrackDetails track) {
		radio.removeDialog(3);

		radio.removeMessages();

		radio.trackInfoTitle = item.title;

		// With no details, artist, album and year become empty strings, so no values from an
		// earlier track remain.
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.stopVolumeControl();
		radio.showDialog(2);
	}	
}
