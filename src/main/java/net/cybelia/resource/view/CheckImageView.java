/*
 * Draws a mark bitmap over the normal ImageView content, pinned to the bottom-left corner. The
 * checked mark shows while checked, and the unchecked mark shows only in multi mode. Default marks
 * are decoded from resources in the constructor, and the setters can replace them.
 */
package net.cybelia.resource.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import net.cybelia.resource.R;

public class CheckImageView extends ImageView implements Checkable {

	private boolean mChecked;
	private boolean mMultiMode;
	private Bitmap mCheckedImage;
	private Bitmap mUnCheckedImage;

	public CheckImageView(Context context) {
		this(context, null);
	}

	public CheckImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCheckedImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.checkmark);
		mUnCheckedImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.uncheckmark);
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void toggle() {}

	public void setCheckedImage(Bitmap bitmap) {
		mCheckedImage = bitmap;
	}

	public void setUnCheckedImage(Bitmap bitmap) {
		mUnCheckedImage = bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int imageHeight;
		// Checked takes priority over multi mode. If the matching mark bitmap is null, no mark is
		// drawn.
		if (mChecked && mCheckedImage != null) {
			imageHeight = getHeight();
			Paint paint = new Paint();
			int top = 0;
			// Aligns the mark's bottom edge with the view's: a 100 px view and a 24 px mark give
			// top 76. A mark taller than the view stays at top 0 and is cut off at the bottom.
			if (imageHeight > mCheckedImage.getHeight()) {
				top = imageHeight - mCheckedImage.getHeight();
			}
			canvas.drawBitmap(mCheckedImage, 0, top, paint);
		} else if (mMultiMode && !mChecked && mUnCheckedImage != null) {
			imageHeight = getHeight();
			Paint paint = new Paint();
			int top = 0;
			if (imageHeight > mUnCheckedImage.getHeight()) {
				top = imageHeight - mUnCheckedImage.getHeight();
			}
			canvas.drawBitmap(mUnCheckedImage, 0, top, paint);
		}
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		// Forces a redraw so the new mark appears at once; setMultiMode does not do this.
		invalidate();
	}

	public void setMultiMode(boolean multiMode) {
		mMultiMode = multiMode;
	}
}
