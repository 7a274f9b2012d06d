/*
 * Stand-in for the feedback SDK, which no registry serves: it reaches no feedback service.
 */
package com.feedback;

import android.content.Context;
import android.widget.Toast;

public final class UMFeedbackService {

	private UMFeedbackService() {
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		Toast.makeText(context, "No feedback: the feedback service is not part of this build", Toast.LENGTH_SHORT).show();
	}
}
