package com.jalvelin.ebeam.pen.sdk.listener;

/**
 * Receives status messages of the connection and forwarded station datagrams (what 13, obj a
 * PenDataClass).
 */
public interface PenMessageListener {
	void onPenMessage(int what, int arg1, int arg2, Object obj);
}
