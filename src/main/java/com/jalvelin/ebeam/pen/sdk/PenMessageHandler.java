/*
 * Handler on the creating thread's Looper that forwards each Message's what, arg1, arg2 and obj to
 * a PenMessageListener, and drops messages while no listener is set.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.jalvelin.ebeam.pen.sdk.listener.PenMessageListener;

class PenMessageHandler extends Handler {

	private PenMessageListener listener;

	void setListener(PenMessageListener listener) {
		this.listener = listener;
	}

	PenMessageListener getListener() {
		return listener;
	}

	@Override
	public void handleMessage(@NonNull Message msg) {
		if(listener != null) {
			listener.onPenMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
		}

	}

}
