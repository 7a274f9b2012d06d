/*
 * Shows a text file one page at a time, taking the file path from the launching Intent's data URI.
 * A TextUtils built on that path supplies the page count and each page's text. The page spinner,
 * the previous/next buttons and horizontal flings all change mPage, the 1-based current page, and
 * then call readText, which loads that page in the background. A touch on the text toggles a popup
 * holding the page buttons, and mHandler hides that popup after five seconds. On each pause the
 * current page is written to the text-record provider under the file's path.
 */
package net.cybelia.resource;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import net.cybelia.resource.provider.FileColumn;
import net.cybelia.resource.util.ResourceUtils;
import net.cybelia.resource.util.TextUtils;

public class BrowseTextActivity extends BaseActivity implements
		View.OnTouchListener, View.OnClickListener {

	private TextView file_path, file_detail;
	private String path;

	/**
	 * 1-based page number, while spinner positions are 0-based: position p means page p + 1, and
	 * mPage - 1 converts back.
	 */
	private int mPage = 1;
	private TextUtils mTextUtils;
	private Spinner spinner_page;

	private ScrollView scrollView;
	private ImageButton page_previous, page_next;

	private PopupWindow mPopupWindow;
	/**
	 * Tells the next initControl call whether to show (true) or hide (false) the controller;
	 * onTouch flips it before each call.
	 */
	private boolean mShowControl = true;

	/**
	 * Delay in milliseconds after which a shown controller hides itself.
	 */
	private static final long TIME_OUT = 5000;

	/* 触屏事件接收器 */
	private GestureDetector mGestureDetector;

	/* 监听页面选中时间 */
	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Picking position 4 loads page 5; setAdapter and setSelection elsewhere can also fire
			// this listener when they change the selection, which starts another page load.
			mPage = position + 1;
			readText();
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/* 消息 0 时刷新控制栏的显示状态 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 is sent only by the time-out runnable posted in initControl.
			if (msg.what == 0) {
				initControl();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_text);

		file_path = (TextView) this.findViewById(R.id.file_path);
		file_detail = (TextView) this.findViewById(R.id.file_detail);
		spinner_page = (Spinner) this.findViewById(R.id.spinner_page);
		scrollView = (ScrollView) this.findViewById(R.id.scrollView);

		spinner_page.setOnItemSelectedListener(onItemSelectedListener);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		// The launching Intent must carry a data URI; its path is used for reading the file, for
		// the path label and as the key of the saved page record.
		path = uri.getPath();

		// Start page comes from getFirstPage(path) and is clamped below once the page count is
		// known.
		mPage = getFirstPage(path);

		mGestureDetector = new GestureDetector(this, new LearnGestureListener());
		file_detail.setOnTouchListener(this);

		mTextUtils = new TextUtils(this, path);
		// Clamps a start page beyond the end, e.g. page 12 for a file that now splits into 10
		// pages opens page 10.
		if (mPage > mTextUtils.mPageCount) {
			mPage = mTextUtils.mPageCount;
		}

		// Builds the spinner labels and loads the page text as two tasks; both show and dismiss
		// the same progress dialog id.
		new LoadPageAsyncTask().execute();

		readText();

		View vi = LayoutInflater.from(this).inflate(
				R.layout.browse_text_controller, null);
		page_previous = (ImageButton) vi.findViewById(R.id.page_previous);
		page_next = (ImageButton) vi.findViewById(R.id.page_next);

		page_previous.setOnClickListener(this);
		page_next.setOnClickListener(this);

		mPopupWindow = new PopupWindow(vi, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	private void showController() {
		if (!mPopupWindow.isShowing()) {
			try {
				// Centred vertically over the text, 24 px down; any exception from showing is
				// printed and swallowed, leaving the screen unchanged.
				mPopupWindow.showAtLocation(scrollView, Gravity.CENTER_VERTICAL, 0, 24);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void dismissController() {
		if (mPopupWindow.isShowing()) {
			try {
				mPopupWindow.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void readText() {
		new LoadTXTAsyncTask().execute();
	}

	private void initControl() {
		// True shows the controller and schedules its hide; false cancels everything pending on
		// mHandler and hides it.
		if (mShowControl) {
			showController();
			// After TIME_OUT (5000 ms), flips the flag and sends message 0. That re-runs
			// initControl, which then hides the controller. Hiding drops a time-out still
			// pending, so one never flips the flag of a controller that a touch already hid.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mShowControl = !mShowControl;
					mHandler.sendEmptyMessage(0);
				}
			}, TIME_OUT);
		} else {
			mHandler.removeCallbacksAndMessages(null);
			dismissController();
		}
	}

	private void showFilePath() {
		file_path.setText(path);
		// Keeps the spinner in step with a page changed by buttons or flings.
		spinner_page.setSelection(mPage - 1);
	}

	private void readNext() {
		// At the last page mPage stays as it is and a toast is shown instead of a load.
		if (mPage < mTextUtils.mPageCount) {
			mPage += 1;
			readText();
		} else {
			ResourceUtils.toast(this, R.string.has_last_page);
		}
	}

	private void readPrevious() {
		// At page 1 mPage stays 1 and a toast is shown.
		if (mPage > 1) {
			mPage -= 1;
			readText();
		} else {
			ResourceUtils.toast(this, R.string.has_first_page);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.edit_text_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit_text:
			// The file is taken from the path label, which holds path once a page has loaded; the
			// editor opens at the current page.
			finish();
			ResourceUtils.editFile(this, new File(file_path.getText()
					.toString()), mPage);
			break;
		case R.id.menu_back:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Saving on every pause keeps the record at the page last shown.
		save();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending hide and closes the popup so neither acts on a destroyed activity,
		// then releases mTextUtils.
		mHandler.removeCallbacksAndMessages(null);
		dismissController();
		mTextUtils.close();
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		// Each touch toggles the controller once, on its ACTION_DOWN. Returning false lets the
		// ScrollView still scroll on the same touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mShowControl = !mShowControl;
			initControl();
		}
		// The gesture detector sees every touch on the text so that flings there turn pages.
		mGestureDetector.onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onClick(View view) {
		if (view == page_previous) {
			readPrevious();
		} else if (view == page_next) {
			readNext();
		}
	}

	class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Only a horizontal travel of at least 50 px either way counts: down at x=300 and up
			// at x=220 gives -80, so the next page loads, while a swipe to the right goes back a
			// page.
			if (e2.getX() - e1.getX() >= 50 || e2.getX() - e1.getX() <= -50) {
				if (e2.getX() - e1.getX() > 0) {
					readPrevious();
				} else {
					readNext();
				}
			}
			return true;
		}

	}

	/**
	 * Looks up this path's row and reads _id from column 1 of the first row; when a row is found
	 * (id > 0) only its page is updated, otherwise id stays -1 and a new row with path and page is
	 * inserted.
	 */
	private void save() {
		Cursor cursor = null;
		long id = -1;
		String[] projection = { "page", "_id" };
		String selection = "path = ?";
		String[] selectionArgs = { path };
		cursor = getContentResolver().query(FileColumn.TextRecord.CONTENT_URI, projection,
				selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(1);
			}
			cursor.close();
		}
		if (id > 0) {
			ContentValues values = new ContentValues();
			values.put("page", mPage);
			Uri uri = ContentUris.withAppendedId(FileColumn.TextRecord.CONTENT_URI, id);
			getContentResolver().update(uri, values, null, null);
		} else {
			ContentValues values = new ContentValues();
			values.put("path", path);
			values.put("page", mPage);
			getContentResolver().insert(FileColumn.TextRecord.CONTENT_URI, values);
		}
	}

	@SuppressWarnings("unchecked")
	public class LoadTXTAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dialog id R.string.home; onPostExecute dismisses it only when getProgressDialog
			// returns it still showing.
			showDialog(R.string.home);
		}

		@Override
		protected String doInBackground(Void... data) {
			// Reads mPage when the background step runs, so a page change made before then loads
			// the newer page.
			return mTextUtils.getStringByPage(mPage);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null page leaves the old text and label in place; only the dialog is closed.
			if (result != null) {
				showFilePath();
				file_detail.setText(result);
			}

			Dialog pd = getProgressDialog(R.string.home);
			if (pd != null && pd.isShowing()) {
				dismissDialog(R.string.home);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public class LoadPageAsyncTask extends
			AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(R.string.home);
		}

		@Override
		protected ArrayList<String> doInBackground(Void... data) {
			ArrayList<String> result = new ArrayList<String>();
			// One label per page from current_page with page number and count, e.g. 3 pages give
			// (1,3), (2,3), (3,3); a count of 0 gives an empty list.
			int pageCount = mTextUtils.mPageCount;

			for (int i = 1; i <= pageCount; i++) {
				Object values[] = { String.valueOf(i),
						String.valueOf(pageCount) };
				String page_text = getString(R.string.current_page, values);
				result.add(page_text);
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			if (result != null) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						BrowseTextActivity.this,
						android.R.layout.simple_spinner_item,
						android.R.id.text1, result);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner_page.setAdapter(adapter);
				// Selects the current page once the adapter is set.
				spinner_page.setSelection(mPage - 1);
			}

			Dialog pd = getProgressDialog(R.string.home);
			if (pd != null && pd.isShowing()) {
				dismissDialog(R.string.home);
			}
		}
	}
}
