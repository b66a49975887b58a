package com.mivorio.dev137436.app256767;

/**
 * How a remote track is played by default: streamed from its URL, or downloaded to the cache
 * first. The DEFAULT_PLAY_MODE preference stores one of these names.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
