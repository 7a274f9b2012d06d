/*
 * Stand-in for the ad SDK's offers wall, which no registry serves. It reaches no service: there
 * is no offer to show, and the balance of points stays at none unless a test's own call awards
 * some.
 */
package net.youmi.android.appoffers;

import android.content.Context;
import android.widget.Toast;

public final class AppOffersManager {

	private static int points = 0;

	private AppOffersManager() {
	}

	public static void init(Context context, String appId, String appSecret, boolean testMode) {
	}

	public static void showAppOffers(Context context) {
		Toast.makeText(context, "No app offers: the offers service is not part of this build", Toast.LENGTH_SHORT).show();
	}

	public static int getPoints(Context context) {
		return points;
	}

	public static boolean spendPoints(Context context, int amount) {
		if (amount > points) {
			return false;
		}
		points -= amount;
		return true;
	}

	/** For tests only: the app never calls it. */
	public static void awardPoints(Context context, int amount) {
		points += amount;
	}
}
