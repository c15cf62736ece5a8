/*
 * Wraps AudioManager focus requests: request asks for full, long-term focus on the given stream
 * and answers whether it was granted.
 */
package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on a stream.
 */
final class AudioFocusControl implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;

    AudioFocusControl(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean request(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Focus changes are received but ignored, so losing focus does not pause playback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
