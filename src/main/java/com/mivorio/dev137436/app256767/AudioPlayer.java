package com.mivorio.dev137436.app256767;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that says whether it can perform an operation on what it has prepared.
 */
public class AudioPlayer extends MediaPlayer {

    public enum Operation {
        SEEK_TO
    }

    /**
     * SEEK_TO needs media of known length: a live stream cannot seek.
     */
    public boolean canPerform(Operation operation) {
        return (operation == Operation.SEEK_TO) && (getDuration() > 0);
    }
}
