/*
 * Callback that takes the four Message fields EventHandler unpacks and forwards.
 */
package com.jalvelin.ebeam.pen.sdk;

interface MessageCallback {
	void onMessage(int what, int arg1, int arg2, Object obj);
}
