package com.mivorio.dev137436.app256767;

public final class SingletonAlpha
{
    private SingletonAlpha()
    {
    }

    // Accessor constructor used by the holder class
    SingletonAlpha(final byte unused)
    {
        this();
    }

    static final class InstanceHolder
    {
        /**
         * Created once, when the JVM first initializes InstanceHolder, not at class load.
         */
        public static final SingletonAlpha INSTANCE = new SingletonAlpha((byte) 0);
    }
}
