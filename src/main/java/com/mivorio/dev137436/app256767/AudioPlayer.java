package com.mivorio.dev137436.app256767;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows whether it is prepared, so callers can ask before an operation that
 * only a prepared player with a known length can perform.
 */
public class AudioPlayer extends MediaPlayer {

    public enum Operation {
        SEEK_TO
    }

    private boolean prepared = false;

    /**
     * SEEK_TO needs a prepared player and media of known length: a live stream cannot seek.
     */
    public boolean canPerform(Operation operation) {
        return (operation == Operation.SEEK_TO) && prepared && (getDuration() > 0);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;
                if (listener != null) {
                    listener.onPrepared(mediaPlayer);
                }
            }
        });
    }

    @Override
    public void reset() {
        prepared = false;
        super.reset();
    }

    @Override
    public void release() {
        prepared = false;
        super.release();
    }
}
