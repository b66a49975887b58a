/*
 * Audio playback service for short soundboard clips, built on AudioService. onStartCommand
 * dispatches the service's own set of intent actions to playback calls, and several base callbacks
 * are replaced with empty bodies. A play request that arrives while a clip is playing first
 * rewinds it to the start, so repeated taps replay the sound from the beginning.
 */
package com.mivorio.dev137436.app256767;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    protected final void onSeekTo(String url, long position) {
        // Override AudioService
    }

    /**
     * Requests focus only when not already focused and a focus manager exists. The state changes
     * only when the request is granted, so a refused request is tried again on the next call.
     */
    @Override
    final void requestAudioFocus() {
        if ((audioFocus != FocusState.Focused) && (audioFocusManager != null) && audioFocusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = FocusState.Focused;
        }
    }

    @Override
    final void onPlayIntent(Intent intent) {
        // Rewinds only when playing and the player supports seeking; otherwise the inherited play
        // handling runs unchanged.
        if (state == State.Playing && player != null && player.canPerform(AudioPlayer.Operation.SEEK_TO)) {
            player.seekTo(0);
        }
        super.onPlayIntent(intent);
    }

    /**
     * A fixed value, the same for every instance of this service.
     */
    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    /**
     * Track completion, pause and stop are given no handling of their own in this service.
     */
    @Override
    protected final void onTrackFinished() {
        // Override AudioService
    }

    @Override
    protected final void onTrackPaused() {
        // Override AudioService
    }

    @Override
    protected final void onTrackStopped() {
        // Override AudioService
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    protected final void onQueueEmpty() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app256767.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app256767.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app256767.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app256767.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app256767.soundboard.action.REWIND";
    }

    /**
     * Once the MediaPlayer has finished preparing, the state is set to Playing before the
     * notification text is built and playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(State.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /**
     * A null intent is ignored, and any action not listed falls through with no effect.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                onPlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app256767.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app256767.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app256767.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }
}
