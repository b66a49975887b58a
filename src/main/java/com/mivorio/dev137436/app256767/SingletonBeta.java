package com.mivorio.dev137436.app256767;

public final class SingletonBeta
{
    private SingletonBeta()
    {
    }

    // Accessor constructor used by the holder class
    SingletonBeta(final byte unused)
    {
        this();
    }

    static final class InstanceHolder
    {
        /**
         * Created once, when the JVM first initializes InstanceHolder, not at class load.
         */
        public static final SingletonBeta INSTANCE = new SingletonBeta((byte) 0);
    }
}
