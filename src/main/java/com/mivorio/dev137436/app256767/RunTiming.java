package com.mivorio.dev137436.app256767;

/**
 * When an interstitial runs the action it was given: before or after showing, on close, or on
 * close or failure. A failed show runs it at once whatever the timing.
 */
public enum RunTiming {
	RUN_BEFORE_SHOWING,
	RUN_AFTER_SHOWING,
	RUN_ON_CLOSED,
	RUN_ON_CLOSED_OR_FAILED
}
