package com.jalvelin.ebeam.pen.sdk.listener;

/**
 * Receives pen events: what is the pen state (1 down, 2 move, 3 up, 4 hover), arg1 and arg2 the
 * coordinates, obj the PenDataClass of the sample.
 */
public interface PenEventListener {
	void onPenEvent(int what, int arg1, int arg2, Object obj);
}
