/*
 * Android Handler that passes each Message's what, arg1, arg2 and obj to a PenEventListener, and
 * drops messages while none is set. The no-argument constructor uses the creating thread's Looper;
 * the other uses the given one.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.jalvelin.ebeam.pen.sdk.listener.PenEventListener;

class PenEventHandler extends Handler {

	private PenEventListener listener;

	PenEventHandler() {
		super();
	}

	PenEventHandler(Looper loop) {
		super(loop);
	}

	void setListener(PenEventListener listener) {
		this.listener = listener;
	}

	PenEventListener getListener() {
		return listener;
	}

	@Override
	public void handleMessage(@NonNull Message msg) {
		if(listener != null) {
			listener.onPenEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
		}

	}
}
