/*
 * Stand-in for the analytics SDK, which no registry serves: it records and sends nothing.
 */
package com.mobclick.android;

import android.content.Context;

public final class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
