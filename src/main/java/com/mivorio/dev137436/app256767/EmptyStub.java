/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev137436.app256767;

public final class EmptyStub
{
}
