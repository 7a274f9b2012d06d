/*
 * Stand-in for the feedback SDK's notification kinds, which no registry serves.
 */
package com.feedback;

public enum NotificationType {
	NotificationBar
}
