/*
 * Edits a text file page by page, taking the path from the Intent's data URI and an optional
 * "page" extra. The page is clamped to the count from TextUtils. Choosing a spinner entry sets
 * mPage and LoadTXTAsyncTask puts that page's text in the editor. The save button writes the
 * editor text back to that page through SaveTXTAsyncTask and shows a dialog if that fails. Reset
 * clears only the editor, and browse opens the file in the viewer and closes this screen.
 */
package net.cybelia.resource;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.cybelia.resource.util.ResourceUtils;
import net.cybelia.resource.util.TextUtils;

public class EditTextActivity extends BaseActivity implements View.OnClickListener {

	private TextView file_path;
	private Spinner spinner_page;
	
	private String path;
	private int mPage = 1;
	private TextUtils mTextUtils;
	
	private EditText file_detail;
	private Button btn_save;
	private Button btn_reset;
	private Button btn_browse;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_text);

		file_path = (TextView) this.findViewById(R.id.file_path);
		file_detail = (EditText) this.findViewById(R.id.file_detail);
		
		btn_save = (Button) this.findViewById(R.id.btn_save);
		btn_reset = (Button) this.findViewById(R.id.btn_reset);
		btn_browse = (Button) this.findViewById(R.id.btn_browse);
		spinner_page = (Spinner) this.findViewById(R.id.spinner_page);
		
		spinner_page.setOnItemSelectedListener(onItemSelectedListener);
		
		btn_save.setOnClickListener(this);
		btn_reset.setOnClickListener(this);
		btn_browse.setOnClickListener(this);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		
	    // The extra is read only when extras exist; a missing "page" key gives 1.
	    if (intent.getExtras() != null) {
	    	mPage = intent.getIntExtra("page", 1);
	    }
		
		path = uri.getPath();

		// A page of 1 counts as "not given", so even an explicit page 1 gives way to
		// getFirstPage(path).
		if (mPage ==1 ) {
			mPage = getFirstPage(path);
		}
		
		
		mTextUtils = new TextUtils(this, path);
		
		// Clamps a page beyond the end, e.g. page 8 of a 6-page file opens page 6.
		if (mPage > mTextUtils.mPageCount) {
			mPage = mTextUtils.mPageCount;
		}

		new LoadPageAsyncTask().execute();
		
		file_path.setText(path);
		
		readText();
	}

	private void readText() {
		new LoadTXTAsyncTask().execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.browse_text_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_browse_text:
			finish();
			// The file is taken from the path label, set to path in onCreate.
			ResourceUtils.openFile(this, new File(file_path.getText().toString()));
			break;
		case R.id.menu_back:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void saveFile(boolean showDialog) {
		new SaveTXTAsyncTask(showDialog).execute();
	}
	
	@Override
	public void onClick(View view) {
		if (view == btn_save) {
			saveFile(true);
		} else if (view == btn_reset) {
			// The file stays unchanged until a save.
			file_detail.setText("");
		} else if (view == btn_browse) {
			ResourceUtils.openFile(this, new File(path));
			finish();
		}
	}

	/* 监听页面选中时间 */
	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Loading another page replaces the editor's text, so unsaved edits to the previous
			// page are lost.
			mPage = position + 1;
			readText();
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases mTextUtils, which the load and save tasks use.
		mTextUtils.close();
	}
	
	@SuppressWarnings("unchecked")
	public class LoadTXTAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(R.string.home);
		}

		@Override
		protected String doInBackground(Void... data) {
			return mTextUtils.getStringByPage(mPage);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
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
						EditTextActivity.this,
						android.R.layout.simple_spinner_item,
						android.R.id.text1, result);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner_page.setAdapter(adapter);
				spinner_page.setSelection(mPage - 1);
			}

			Dialog pd = getProgressDialog(R.string.home);
			if (pd != null && pd.isShowing()) {
				dismissDialog(R.string.home);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public class SaveTXTAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		private boolean showDialog = true;
		
		/**
		 * The editor's text, read on the UI thread before the save runs.
		 */
		private String text;
		
		public SaveTXTAsyncTask(boolean showDialog) {
			this.showDialog = showDialog;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Taken before the background step starts, so typing during the save does not change
			// what is written.
			text = file_detail.getText().toString();
			if (showDialog) {
				showDialog(R.string.delete_message);
			}
		}

		@Override
		protected Boolean doInBackground(Void... data) {
			Boolean success = false;
			try {
				// Writes to the page current when this step runs; any exception counts as a failed
				// save.
				success = mTextUtils.saveStringToPage(mPage, text);
			} catch (Exception e) {
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Both buttons only close the failure notice; nothing is retried.
			if (!result) {
				new FileManagerDialog.Builder(EditTextActivity.this)
					.setDialogTitle(R.string.app_name)
					.setDialogMessage(R.string.save_file_unsuccess)
					.setButton1(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setButton2(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			}

			// Only dismisses the progress dialog when this task showed it.
			if (showDialog) {
				Dialog pd = getProgressDialog(R.string.delete_message);
				if (pd != null && pd.isShowing()) {
					dismissDialog(R.string.delete_message);
				}
			}
		}
	}
	
}
