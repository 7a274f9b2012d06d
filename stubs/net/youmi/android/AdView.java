/*
 * Stand-in for the ad SDK's banner view, which no registry serves: a plain banner that shows no
 * ads.
 */
package net.youmi.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
