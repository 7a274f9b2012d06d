/*
 * Gives every screen of the file manager its shared plumbing. It provides keyed progress dialogs
 * that background work updates through mHandler and that cancel through onCancelListener into
 * cancelProcess. It runs an ad banner whose hiding is paid for with offer points and remembered in
 * private preferences, and it handles launcher shortcuts, sharing intents and a few one-button
 * dialogs. A subclass opens a progress dialog with showDialog and a key of PROGRESS_MESSAGES;
 * onCreateDialog builds and stores it, and only after that can getProgressDialog and mHandler
 * reach it. The same preferences record whether the ad is shown, read in onCreate and applied in
 * onStart, and whether the shortcut was already offered.
 */
package net.cybelia.resource;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.util.HashMap;

import jcifs.smb.SmbFile;

import net.cybelia.resource.provider.FileColumn;
import net.cybelia.resource.util.Constant;
import net.cybelia.resource.util.ResourceUtils;
import net.cybelia.resource.vo.FileWrapper;
import net.youmi.android.AdView;
import net.youmi.android.appoffers.AppOffersManager;

/**
 * Base of every activity: the keyed progress dialogs, the ad banner and offer points, shortcuts,
 * sharing and the small dialogs that the activities share.
 */
public class BaseActivity extends Activity {

	/**
	 * All settings of this class live in this one private preferences file: the ad flag and the
	 * shortcut flag below.
	 */
	private static final String PREFERENCES = "file_manager";
	private static final String KEY_SHOW_AD = "show_ad";
	private static final String KEY_SHORTCUT = "create_shortcut";
	/**
	 * The launcher broadcast action; installShortCut sends it rather than starting an activity.
	 */
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	/** Offer points spent to hide the banner once, and to hide it for good. */
	protected static final int AD_SPEND_AMOUNT = 50;
	protected static final int AD_ALWAY_SPEND_AMOUNT = 300;

	/**
	 * Progress dialog keys (string ids reused as numbers) and the message each one shows.
	 */
	private static final HashMap<Integer, Integer> PROGRESS_MESSAGES = new HashMap<Integer, Integer>();
	static {
		// Every key must be distinct so that two dialogs never share a slot; onCreateDialog builds
		// a progress dialog only for ids present here, and any other id goes to the framework.
		PROGRESS_MESSAGES.put(R.string.home, R.string.loading);
		PROGRESS_MESSAGES.put(R.string.username, R.string.copying);
		PROGRESS_MESSAGES.put(R.string.password, R.string.cuting);
		PROGRESS_MESSAGES.put(R.string.document, R.string.deleting);
		PROGRESS_MESSAGES.put(R.string.delete_title, R.string.searching);
		PROGRESS_MESSAGES.put(R.string.ok, R.string.connecting);
		PROGRESS_MESSAGES.put(R.string.cancel, R.string.processing);
		PROGRESS_MESSAGES.put(R.string.delete_message, R.string.saving);
	}

	/**
	 * Filled by onCreateDialog, so a key has no dialog, and getProgressDialog returns null, until
	 * that dialog has been shown once.
	 */
	private HashMap<Integer, ProgressDialog> progressDialogs = new HashMap<Integer, ProgressDialog>();

	protected AdView adView;
	/**
	 * True unless the saved preference says otherwise; read in onCreate and acted on in onStart.
	 */
	protected boolean showAd = true;
	/** Set when a progress dialog is cancelled; the copy, cut and delete loops stop on it. */
	protected volatile boolean cancelProcess = false;

	/**
	 * Attached to progress dialogs so that cancelling only raises the flag; the running loop is
	 * what stops, and nothing in this class lowers the flag again.
	 */
	protected DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			cancelProcess = true;
		}
	};

	/**
	 * msg.what is a progress dialog's key and msg.obj the File or SmbFile in work: the dialog shows
	 * its name.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message for a key whose dialog was never created is dropped; when the dialog
			// exists its key is in PROGRESS_MESSAGES, so the lookup below can't return null.
			ProgressDialog dialog = getProgressDialog(msg.what);
			if (dialog != null) {
				// Any obj that is not an SmbFile is cast to File, so it must be one of the two or
				// the cast throws.
				String name = msg.obj instanceof SmbFile ? ((SmbFile) msg.obj).getName()
						: ((File) msg.obj).getName();
				// For the copy key and a.txt the message reads the copying text, a space, then
				// a.txt, which the copy test checks.
				dialog.setMessage(getString(PROGRESS_MESSAGES.get(msg.what)) + " " + name);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to true: the banner shows until saveDislayADs(false) has been stored.
		showAd = getPreferences().getBoolean(KEY_SHOW_AD, true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!showAd) {
			// By onStart a subclass has had onCreate to assign adView; while adView is null,
			// removeAd does nothing.
			removeAd();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (!PROGRESS_MESSAGES.containsKey(id)) {
			return super.onCreateDialog(id);
		}
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(PROGRESS_MESSAGES.get(id)));
		// Indeterminate, because the work loops report the name of the file in work, not a
		// fraction.
		dialog.setIndeterminate(true);
		progressDialogs.put(id, dialog);
		return dialog;
	}

	public ProgressDialog getProgressDialog(int id) {
		return progressDialogs.get(id);
	}

	protected void showMessageDialog(int title, int message) {
		new FileManagerDialog.Builder(this).setDialogTitle(title).setDialogMessage(message)
				.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The page saved for this path in the text records, or 1.
	 */
	protected int getFirstPage(String path) {
		// Stays 1 when the path has no saved record or the provider returns no cursor.
		int page = 1;
		// The path goes in as a selection argument, so quotes in a file name can't break the
		// query; only the first matching row counts.
		Cursor cursor = getContentResolver().query(FileColumn.TextRecord.CONTENT_URI,
				new String[] { FileColumn.TextRecord.PAGE }, FileColumn.TextRecord.PATH + " = ?",
				new String[] { path }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				page = cursor.getInt(0);
			}
			cursor.close();
		}
		return page;
	}

	/**
	 * Opens the folder in the browser through the BROWSE_DIRECTORY action.
	 */
	protected void browseFile(File file) {
		startActivity(getBrowseIntent(file));
	}

	private Intent getBrowseIntent(File file) {
		// The explicit class makes ResourceActivity take the intent; with this action and a folder
		// URI it roots its listing at that folder, as the browse-directory test shows. A folder's
		// shortcut carries the same intent.
		Intent intent = new Intent(Constant.ACTION_PICK_DIRECTORY, Uri.fromFile(file));
		intent.setClass(this, ResourceActivity.class);
		return intent;
	}

	protected void shareFile(File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The type comes from the extension and falls back to any type, so receivers are offered
		// by what they accept.
		intent.setType(ResourceUtils.getMimeType(file));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		try {
			// The chooser asks for a receiver every time; when there is none, the failure becomes
			// a toast instead of a crash.
			startActivity(Intent.createChooser(intent, getString(R.string.share)));
		} catch (ActivityNotFoundException e) {
			ResourceUtils.toast(this, R.string.no_way_to_share_file);
		}
	}

	protected boolean getCreateShortCut() {
		// False means the shortcut has not yet been offered.
		return getPreferences().getBoolean(KEY_SHORTCUT, false);
	}

	/**
	 * Offers the launcher shortcut of the app; it is offered once, whatever the answer.
	 */
	protected void createShortCut() {
		// Written before the dialog appears, so the flag holds even if the screen goes away while
		// the dialog is open.
		getPreferences().edit().putBoolean(KEY_SHORTCUT, true).commit();
		new FileManagerDialog.Builder(this).setDialogTitle(R.string.create_shortcut_title)
				.setDialogMessage(R.string.create_shortcut_message)
				.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_MAIN with the launcher category makes the shortcut start the app
						// the way its icon does.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setClass(BaseActivity.this, ResourceActivity.class);
						installShortCut(getString(R.string.app_name), R.drawable.icon, intent);
						dialog.dismiss();
					}
				}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * A shortcut that opens the folder in the browser, or the file with its viewer.
	 */
	protected void createShortCut(FileWrapper file) {
		// Folders open in this app's browser; files use the same intent as a tap, so the shortcut
		// reaches the same viewer.
		Intent intent = file.isDirectory() ? getBrowseIntent(file.getFile())
				: ResourceUtils.getOpenFileIntent(this, file.getFile());
		installShortCut(file.getName(), file.getFileIcon(), intent);
	}

	private void installShortCut(String name, int icon, Intent intent) {
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// false asks the launcher not to add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);
		// The icon is sent as a resource of this package, not as a bitmap.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, icon));
		sendBroadcast(shortcut);
	}

	protected void showFolderInfo(FileWrapper file) {
		new FileManagerDialog.Builder(this).setDialogTitle(file.getName())
				.setDialogMessage(getString(R.string.folder_info, file.getName(), file.getPath(), file.getSize()))
				.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The power of two to decode with, so that the image keeps within maxNumOfPixels pixels and
	 * its shorter side down to about minSideLength (-1: no bound).
	 */
	protected int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// Doubles keep w * h from overflowing int for large images and keep the divisions
		// unrounded until the bounds are taken.
		double w = options.outWidth;
		double h = options.outHeight;
		// lowerBound is the smallest factor that brings the pixel count under the limit: 4000 x
		// 3000 with a limit of 1,000,000 gives sqrt(12) = 3.46, rounded up to 4.
		int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// With a side length, the factor is how many times that length fits into the shorter side:
		// 3000 x 2000 with 500 gives min(6, 4) = 4. The larger of the two factors wins.
		int upperBound = minSideLength == -1 ? lowerBound
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int sampleSize = Math.max(lowerBound, upperBound);
		int roundedSize = 1;
		// Rounds up to a power of two, so 3 becomes 4 and 5 becomes 8; since it starts at 1, the
		// result is never below 1, even when both bounds come out as 0.
		while (roundedSize < sampleSize) {
			roundedSize <<= 1;
		}
		return roundedSize;
	}

	/**
	 * Spends offer points; with too few, shows how many there are and returns false.
	 */
	protected boolean spendScore(int amount, String label) {
		// Read before spending, so the dialog reports the balance that fell short.
		int points = AppOffersManager.getPoints(this);
		// False when the points can't cover amount; the dialog then names the amount needed and
		// the balance.
		if (!AppOffersManager.spendPoints(this, amount)) {
			new FileManagerDialog.Builder(this).setDialogTitle(label)
					.setDialogMessage(getString(R.string.score_not_enough, amount) + "\n"
							+ getString(R.string.my_score, points))
					.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			return false;
		}
		return true;
	}

	protected void removeAd() {
		// adView stays null on screens without a banner, and then this does nothing.
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}

	protected void saveDislayADs(boolean show) {
		// Only stores the choice; the banner changes on the next onStart or through removeAd.
		getPreferences().edit().putBoolean(KEY_SHOW_AD, show).commit();
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
	}
}
