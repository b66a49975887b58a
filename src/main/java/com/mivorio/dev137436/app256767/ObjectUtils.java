package com.mivorio.dev137436.app256767;

public final class ObjectUtils
{
    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equal(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
