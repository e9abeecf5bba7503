/*
 * Android Handler that unpacks each delivered Message into what, arg1, arg2 and obj for a
 * MessageCallback, and drops messages while no callback is set.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

class EventHandler extends Handler {
	private MessageCallback callback;

	void setCallback(MessageCallback cb) {
		callback = cb;
	}

	@Override
	public void handleMessage(@NonNull Message msg) {
		if (callback != null)
			callback.onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
	}
}
