package com.mivorio.dev137436.app256767;

import java.util.Locale;

public final class TimeFormat
{
    /**
     * A position in milliseconds as minutes and seconds, e.g. 75000 gives "1:15".
     */
    public static String format(long ms)
    {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
