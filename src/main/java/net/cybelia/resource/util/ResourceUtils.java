/*
 * Collects the static helpers the activities call. It shows toasts, routes a file to one of the
 * app's viewers or to the system's by its extension, and supplies the MIME type behind sharing and
 * opening. It also starts the text editor, builds thumbnails that fit a square with an optional
 * centred overlay, and reads an APK's label and icon. getOpenFileIntent and getMimeType both take
 * the text after the last dot, so a file gets the same type whether it is opened, shared or put on
 * a shortcut.
 */
package net.cybelia.resource.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

import net.cybelia.resource.BrowseTextActivity;
import net.cybelia.resource.BrowseVideoActivity;
import net.cybelia.resource.BrowserHtmlActivity;
import net.cybelia.resource.EditTextActivity;
import net.cybelia.resource.R;

/**
 * Toasts, screen size, opening and editing files, thumbnails and APK labels.
 */
public final class ResourceUtils {

	/** An APK's label and icon. */
	public static final class APKInfo {
		public String name;
		public Drawable icon;
	}

	private ResourceUtils() {
	}

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Opens the file with the intent of getOpenFileIntent; a toast when nothing takes it.
	 */
	public static void openFile(Context context, File file) {
		try {
			// A missing viewer, such as for a pdf with no reader installed, becomes the
			// dont_open_file toast.
			context.startActivity(getOpenFileIntent(context, file));
		} catch (ActivityNotFoundException e) {
			toast(context, R.string.dont_open_file);
		}
	}

	/**
	 * txt goes to the text viewer, htm and html to the HTML viewer, 3gp and mp4 to the video player,
	 * any other type to the system's viewer for its MIME type. A file's shortcut carries it too.
	 */
	public static Intent getOpenFileIntent(Context context, File file) {
		String name = file.getName();
		// Without a dot, lastIndexOf gives -1, so the whole name is used: README is matched as
		// readme. Lowercasing lets Clip.MP4 reach the video player.
		String postfix = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (postfix.equals("txt")) {
			intent.setClass(context, BrowseTextActivity.class);
		} else if (postfix.equals("htm") || postfix.equals("html")) {
			intent.setClass(context, BrowserHtmlActivity.class);
		} else if (postfix.equals("3gp") || postfix.equals("mp4")) {
			intent.setClass(context, BrowseVideoActivity.class);
		}
		// setDataAndType sets both at once, since setData alone would clear the type. For other
		// types the intent names no class, so the system picks a viewer by data and type.
		intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
		return intent;
	}

	/** The MIME type for the file's extension, or any type. */
	public static String getMimeType(File file) {
		String name = file.getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf(".") + 1).toLowerCase());
		return type == null ? "*/*" : type;
	}

	public static void editFile(Context context, File file) {
		context.startActivity(new Intent(Intent.ACTION_EDIT, Uri.fromFile(file), context, EditTextActivity.class));
	}

	public static void editFile(Context context, File file, int page) {
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(file), context, EditTextActivity.class);
		// The page extra lets the editor start at a page, such as the one getFirstPage reads.
		intent.putExtra("page", page);
		context.startActivity(intent);
	}

	/**
	 * The image scaled to fit a size x size square, with the overlay, if any, drawn overlaySize
	 * wide in its middle.
	 */
	public static Bitmap resetImage(Bitmap source, Bitmap overlay, int size, int overlaySize) {
		// The smaller ratio makes the longer side exactly size: 300 x 200 into 130 gives 0.433, so
		// 130 x 87.
		float scale = Math.min((float) size / source.getWidth(), (float) size / source.getHeight());
		// At least 1 pixel, so a very thin image never scales to a zero width or height.
		int width = Math.max(1, Math.round(source.getWidth() * scale));
		int height = Math.max(1, Math.round(source.getHeight() * scale));
		// Copied to a mutable ARGB_8888 bitmap because a Canvas can only draw onto a mutable
		// bitmap.
		Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
		if (overlay != null) {
			// Centred in the scaled image; an overlay wider than the image gets a negative offset
			// and is clipped at the edges.
			int left = (width - overlaySize) / 2;
			int top = (height - overlaySize) / 2;
			new Canvas(bitmap).drawBitmap(overlay, null, new Rect(left, top, left + overlaySize, top + overlaySize), null);
		}
		return bitmap;
	}

	public static Bitmap createVideoThumbnail(String path) {
		// ThumbnailUtils returns null when no frame can be read.
		return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * Reads the label and icon from the package file; a file that can't be read gives its file name
	 * and the file_apk icon.
	 */
	public static APKInfo getUninstallAPKIcon(Context context, String path) {
		APKInfo info = new APKInfo();
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
		if (packageInfo != null && packageInfo.applicationInfo != null) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			// Pointing both source paths at the archive lets the package manager load the label
			// and icon from the uninstalled file.
			appInfo.sourceDir = path;
			appInfo.publicSourceDir = path;
			info.name = pm.getApplicationLabel(appInfo).toString();
			info.icon = pm.getApplicationIcon(appInfo);
		} else {
			info.name = new File(path).getName();
			info.icon = context.getResources().getDrawable(R.drawable.file_apk);
		}
		return info;
	}
}
