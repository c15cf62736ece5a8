package com.mivorio.dev137436.app216468;

/**
 * Hands loaded track info to the radio and keeps the HTML from some errors.
 */
final class TrackInfoLoadListener implements StreamInfoTask.Listener {
	final Radio23744 radio;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio23744 _radio, AudioItem _item) {
		this.radio = _radio;
		this.item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		radio.showTrackInfo(item, aTrackInfo);
	}

	@Override
	public final void onError(final String html, final int what) {
		// Only a stream that is down or an unreadable page stores the HTML. Other codes are dropped.
		if (what == StreamInfoTask.ERROR_STREAM_DOWN || what == StreamInfoTask.ERROR_UNREADABLE) {
			radio.lastBad7Html = html;
		}			
	}	
}
