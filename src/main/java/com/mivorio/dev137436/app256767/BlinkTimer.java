package com.mivorio.dev137436.app256767;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delay milliseconds on the main thread while running is set. The owner
 * posts blinkRunnable to start it and clears running (removing the callback) to stop it.
 */
public class BlinkTimer
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delay = 500L;
    public boolean running = false;
    public final Runnable blinkRunnable;

    public BlinkTimer(final Runnable action)
    {
        blinkRunnable = new Runnable() {
            @Override
            public void run()
            {
                action.run();
                if (running)
                {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
