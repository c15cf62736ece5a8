package com.mivorio.dev137436.app216468;

/**
 * Whether the playback service holds audio focus.
 */
enum ServiceState {
    NOT_GRANTED, GRANTED
}
