package com.mivorio.dev137436.app216468;

/**
 * How a podcast episode is played: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
