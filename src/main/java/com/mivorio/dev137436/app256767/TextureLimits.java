package com.mivorio.dev137436.app256767;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout records it
 * on its first draw; 0 until then.
 */
public final class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;

	private TextureLimits() {
	}
}
