package net.cybelia.resource;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

import net.cybelia.resource.provider.FileColumn;
import net.cybelia.resource.util.ResourceUtils;
import net.cybelia.resource.view.CheckImageView;
import net.cybelia.resource.vo.SmbFileWrapper;

/**
 * The activity is the click listener of the Access button and the five bottom buttons; onClick
 * tells them apart by comparing view references.
 */
public class LanSharingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Connects to the address currently in the edit box, using the two string parameters as user
	 * name and password, and turns the outcome into one of three result codes that onPostExecute
	 * acts on in the UI thread.
	 */
	private class ConnectTask extends AsyncTask<String, Void, Integer> {

		/**
		 * These codes are only compared with each other, so their numeric values carry no meaning
		 * beyond being distinct.
		 */
		private static final int FLAG_OK = 2, FLAG_SMB_EXCEPTION = 0, FLAG_SMB_AUTH_EXCEPTION = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// R.string.ok serves here only as a dialog id; onPostExecute looks the dialog up under
			// the same id to close it, so the two must stay in step.
			showDialog(R.string.ok);
		}

		@Override
		protected Integer doInBackground(String... params) {

			Integer resultCode = null;

			// With fewer than two parameters no connection is tried and the else branch reports a
			// plain failure; the Access button always passes two values, possibly null, so this
			// check passes for it.
			if (params != null && params.length > 1) {

				String user = params[0], password = params[1];

				// The address is not a task parameter, so onPostExecute reads the edit box again
				// to label the result and to remember the host.
				String ip = edit_ip_address.getText().toString();

				// Stored in the field before connecting so that onPostExecute can make it the
				// current directory when the connection works.
				rootSmbFile = getRootFile(ip, user, password);

				try {
					rootSmbFile.connect();
					resultCode = FLAG_OK;
				} catch (IOException e) {
					e.printStackTrace();
					// Only an authentication failure leads to the login dialog in onPostExecute;
					// every other IOException is reported as a plain connection failure.
					resultCode = e instanceof SmbAuthException ? FLAG_SMB_AUTH_EXCEPTION : FLAG_SMB_EXCEPTION;
				}
			} else {
				// Fewer than two params is reported the same way as a connection error.
				resultCode = FLAG_SMB_EXCEPTION;
			}
			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			final String ip = edit_ip_address.getText().toString();

			// doInBackground sets resultCode on every path it returns from, so unboxing it here is
			// done on a non-null value.
			if (result == FLAG_OK) {

				// A successful connection always resets browsing to the host root, and ipAddress
				// changes only here, so after a failed attempt the path label still names the last
				// host that worked.
				currentSmbFile = rootSmbFile;

				if (currentSmbFile != null) {
					ipAddress = ip;
					showFileList();

				}

				ResourceUtils.toast(LanSharingActivity.this, R.string.connect_successful);
			} else if (result == FLAG_SMB_AUTH_EXCEPTION) {

				// On an authentication failure the user types a name and password, and OK starts a
				// fresh ConnectTask with them; the address is again taken from the edit box, not
				// from this dialog.
				String title = getString(R.string.connect_ip, ip);
				View view = LayoutInflater.from(LanSharingActivity.this).inflate(R.layout.login, null);

				final EditText edit_user = (EditText) view.findViewById(R.id.edit_user);
				final EditText edit_password = (EditText) view.findViewById(R.id.edit_password);

				new FileManagerDialog.Builder(LanSharingActivity.this).setDialogTitle(title).setDialogView(view)
						.setButton1(R.string.ok, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new ConnectTask().execute(edit_user.getText().toString(), edit_password.getText().toString());
								dialog.dismiss();
							}
						}).setButton2(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			} else if (result == FLAG_SMB_EXCEPTION) {
				ResourceUtils.toast(LanSharingActivity.this, R.string.connect_unsuccessful);
			}

			// Closed last, after any login dialog has been shown; the null and isShowing checks
			// skip the dismissal if the progress dialog was never created or is already gone.
			Dialog progressDialog = getProgressDialog(R.string.ok);
			if (progressDialog != null && progressDialog.isShowing()) {
				dismissDialog(R.string.ok);
			}
		}

	}

	/**
	 * Copies every Clipboard entry, whether a remote SmbFile or a local File, into currentSmbFile.
	 * Results are OR-ed, so the task reports success if at least one top-level entry succeeded,
	 * and one failing entry does not stop the rest.
	 */
	public class CopyAsyncTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// R.string.username is only the id of the copy progress dialog; copySmbFile posts its
			// progress messages to mHandler with the same value in what.
			showDialog(R.string.username);

			// Cancelling the dialog goes to onCancelListener; the copy helpers stop as soon as
			// they see cancelProcess set.
			getProgressDialog(R.string.username).setOnCancelListener(onCancelListener);
		}

		@Override
		protected Boolean doInBackground(Object... params) {

			boolean refresh = false;

			if (params != null && params.length > 0) {
				// Entries that are neither SmbFile nor File are skipped without effect on the
				// result.
				for (Object source : params) {

					if (source instanceof SmbFile) {

						SmbFile smbFile = (SmbFile) source;
						try {
							if (smbFile.isDirectory()) {
								// currentSmbFile is read again for each entry, so every entry goes
								// to the directory shown when that entry starts.
								refresh |= copySmbFolder(smbFile, currentSmbFile);
							} else if (smbFile.isFile()) {
								refresh |= copySmbFile(smbFile, currentSmbFile, true);
							}
						} catch (SmbException e) {
							e.printStackTrace();
						}
					} else if (source instanceof File) {

						File file = (File) source;
						if (file.isDirectory()) {
							refresh |= copySmbFolder(file, currentSmbFile);
						} else if (file.isFile()) {
							refresh |= copySmbFile(file, currentSmbFile, true);
						}
					}
				}
			}
			return refresh;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Cleared so that a cancelled copy does not make the next copy or cut stop at once.
			cancelProcess = false;

			Dialog dialog = getProgressDialog(R.string.username);
			if (dialog != null && dialog.isShowing()) {
				dismissDialog(R.string.username);
			}

			if (result) {
				Toast.makeText(LanSharingActivity.this, R.string.copy_file_success, Toast.LENGTH_SHORT).show();
				showFileList();
			} else {
				Toast.makeText(LanSharingActivity.this, R.string.copy_file_unsuccess, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Walks the Clipboard like CopyAsyncTask, but each entry goes through cutSmbFolder or
	 * cutSmbFile, which remove the source only after it has been copied.
	 */
	public class CutAsyncTask extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// R.string.password is the id of the cut progress dialog; cutSmbFile posts its
			// messages to mHandler with the same value in what.
			showDialog(R.string.password);

			getProgressDialog(R.string.password).setOnCancelListener(onCancelListener);
		}

		@Override
		protected Boolean doInBackground(Object... params) {

			boolean refresh = false;

			if (params != null && params.length > 0) {
				for (Object source : params) {

					if (source instanceof SmbFile) {

						SmbFile smbFile = (SmbFile) source;
						try {
							if (smbFile.isDirectory()) {
								refresh |= cutSmbFolder(smbFile, currentSmbFile);
							} else if (smbFile.isFile()) {
								refresh |= cutSmbFile(smbFile, currentSmbFile);
							}
						} catch (SmbException e) {
							e.printStackTrace();
						}
					} else if (source instanceof File) {

						File file = (File) source;
						if (file.isDirectory()) {
							refresh |= cutSmbFolder(file, currentSmbFile);
						} else if (file.isFile()) {
							refresh |= cutSmbFile(file, currentSmbFile);
						}
					}
				}
			}
			return refresh;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				Toast.makeText(LanSharingActivity.this, R.string.cut_file_success, Toast.LENGTH_SHORT).show();
				showFileList();
			} else {
				Toast.makeText(LanSharingActivity.this, R.string.cut_file_unsuccess, Toast.LENGTH_SHORT).show();
			}

			// Cleared here as well, so that a cancelled cut does not stop the next operation.
			cancelProcess = false;

			Dialog dialog = getProgressDialog(R.string.password);
			if (dialog != null && dialog.isShowing()) {
				dismissDialog(R.string.password);
			}
		}

	}

	/**
	 * Lists currentSmbFile on a worker thread through smbFilenameFilter, wraps each entry for
	 * display, then in the UI thread hands the list to the adapter and updates the path label and
	 * the address box.
	 */
	private class LoadFileTask extends AsyncTask<Void, Void, List<SmbFileWrapper>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showDialog(R.string.home);

			// Jumps the grid back to its first item before the new listing arrives.
			resourceGrid.setSelection(0);
		}

		@Override
		protected List<SmbFileWrapper> doInBackground(Void... params) {

			SmbFile file = currentSmbFile;

			// A null current directory, one that no longer exists or a plain file gives a null
			// result, and so does an SmbException while listing.
			try {
				if (file != null && currentSmbFile.exists() && currentSmbFile.isDirectory()) {

					List<SmbFileWrapper> list = new ArrayList<SmbFileWrapper>();
					SmbFile[] smbFiles = currentSmbFile.listFiles(smbFilenameFilter);

					for (SmbFile smbFile : smbFiles) {
						SmbFileWrapper smbFileWrapper = new SmbFileWrapper(LanSharingActivity.this, smbFile);
						list.add(smbFileWrapper);
					}
					return list;
				}
			} catch (SmbException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<SmbFileWrapper> result) {
			super.onPostExecute(result);

			// A null result leaves the previous entries on screen instead of clearing the grid.
			if (result != null) {
				resourceAdapter.setData(result);
				resourceAdapter.notifyDataSetChanged();
			}

			if (rootSmbFile != null && currentSmbFile != null) {

				String subPath = null;

				if (currentSmbFile.getPath().length() > rootSmbFile.getPath().length()) {
					subPath = currentSmbFile.getPath().substring(rootSmbFile.getPath().length() - 1);
				}

				// At the root subPath stays null, so the label shows the address alone.
				if (subPath != null && subPath.endsWith("/") && subPath.length() > 1) {
					file_path.setText(ipAddress + subPath.subSequence(0, subPath.length() - 1));
				} else {
					file_path.setText(ipAddress);
				}
			}

			// Puts the connected host back into the address box, which fires the text watcher and
			// so enables Access again.
			if (ipAddress != null) {
				edit_ip_address.setText(ipAddress);
			}

			Dialog dialog = getProgressDialog(R.string.home);
			if (dialog != null && dialog.isShowing()) {
				dismissDialog(R.string.home);
			}
		}

	}

	/**
	 * Builds a new view for every position from the folder or file layout, without reusing
	 * convertView. While multiMode is on, entries held in Clipboard get green text and a checked
	 * icon.
	 */
	private final class ResourceGridAdapter extends BaseAdapter {

		int fileLayoutId, folderLayoutId;
		List<SmbFileWrapper> smbFileWrappers;
		LayoutInflater layoutInflater;

		public ResourceGridAdapter(Context context, int folderLayoutId, int fileLayoutId) {
			super();
			this.folderLayoutId = folderLayoutId;
			this.fileLayoutId = fileLayoutId;
			layoutInflater = LayoutInflater.from(context);
			// Starts with an empty list, so the grid shows nothing until the first listing
			// arrives.
			smbFileWrappers = new ArrayList<SmbFileWrapper>(0);
		}

		public void setData(List<SmbFileWrapper> smbFileWrappers) {
			// Keeps the caller's list as it is; the caller has to call notifyDataSetChanged
			// afterwards for the grid to redraw.
			this.smbFileWrappers = smbFileWrappers;
		}

		public SmbFileWrapper get(int position) {
			return smbFileWrappers.get(position);
		}

		@Override
		public int getCount() {
			return smbFileWrappers.size();
		}

		@Override
		public Object getItem(int position) {
			return smbFileWrappers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever a new listing is loaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SmbFileWrapper file = smbFileWrappers.get(position);

			View view = null;
			if (file.isDirectory()) {

				view = layoutInflater.inflate(folderLayoutId, null);
				CheckImageView folder_icon = (CheckImageView) view.findViewById(R.id.folder_icon);
				TextView folder_name = (TextView) view.findViewById(R.id.folder_name);

				folder_name.setText(file.getName());

				// The mark needs both Clipboard membership and multiMode, so leaving multi mode
				// removes it on the next redraw even while Clipboard still holds the entries.
				if (Clipboard.contain(file.getFile()) && multiMode) {
					folder_name.setTextColor(Color.parseColor(getString(R.string.green_text)));
					folder_icon.setChecked(true);
				} else {
					folder_name.setTextColor(Color.BLACK);
					folder_icon.setChecked(false);
				}

				folder_icon.setMultiMode(multiMode);
			} else {

				view = layoutInflater.inflate(fileLayoutId, null);
				CheckImageView file_icon = (CheckImageView) view.findViewById(R.id.file_icon);
				TextView file_name = (TextView) view.findViewById(R.id.file_name);
				TextView file_type = (TextView) view.findViewById(R.id.file_type);
				TextView file_size = (TextView) view.findViewById(R.id.file_size);

				// The multi-mode state is set before the checked state here, but after it in the
				// folder branch above.
				file_icon.setMultiMode(multiMode);

				if (Clipboard.contain(file.getFile()) && multiMode) {
					file_name.setTextColor(Color.parseColor(getString(R.string.green_text)));
					file_type.setTextColor(Color.parseColor(getString(R.string.green_text)));
					file_size.setTextColor(Color.parseColor(getString(R.string.green_text)));
					file_icon.setChecked(true);
				} else {
					file_name.setTextColor(Color.BLACK);
					file_type.setTextColor(Color.BLACK);
					file_size.setTextColor(Color.BLACK);
					file_icon.setChecked(false);
				}

				file_name.setText(file.getName());
				file_size.setText(file.getSize());
				file_icon.setImageDrawable(file.getFileIcon());
				file_type.setText(file.getFileType());
			}

			return view;
		}

	}

	/**
	 * Column order matters: convertToString reads column 0 as the address, and ipRecord reads
	 * column 1 as the row id.
	 */
	private static final String[] projection = new String[] { "ip", "_id" };

	private Button btn_access, btn_home, btn_back, btn_multi, btn_refresh, btn_paste;
	private AutoCompleteTextView edit_ip_address;
	private GridView resourceGrid;
	/**
	 * rootSmbFile is the host root set by ConnectTask; currentSmbFile is the directory being shown
	 * and the target of every paste, create and rename.
	 */
	private SmbFile rootSmbFile, currentSmbFile;
	private ResourceGridAdapter resourceAdapter;
	private String ipAddress = null;
	private TextView file_path;
	/**
	 * When true, taps toggle Clipboard membership, and the paste, back and refresh buttons act as
	 * copy, cut and delete.
	 */
	private boolean multiMode = false;

	private SimpleCursorAdapter.CursorToStringConverter cursorToStringConverter = new SimpleCursorAdapter.CursorToStringConverter() {
		@Override
		public CharSequence convertToString(Cursor cursor) {
			return cursor.getString(0);
		}
	};

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Keeps the Access button in step with the text, enabled only while the address box is
			// not empty.
			init();
		}
	};

	private AdapterView.OnItemLongClickListener resourceLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			boolean consumed = false;

			// In multi mode a long press opens the bulk menu only when something is selected; with
			// an empty Clipboard it returns true and nothing happens.
			if (multiMode) {
				consumed = Clipboard.isEmpty();
				if (!consumed) {
					option();
				}
			} else {

				// The view is kept because the menu handler changes its icon alpha after the
				// dialog has closed over it.
				final SmbFileWrapper smbFileWrapper = resourceAdapter.get(position);
				final View itemView = view;

				new FileManagerDialog.Builder(LanSharingActivity.this).setDialogTitle(smbFileWrapper.getName())
						.setDialogItems(R.array.smbfile_operator, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The positions map to copy, cut, paste, rename and delete in that
								// order, so R.array.smbfile_operator must keep the same order.
								switch (which) {
									case 0:
										try {
											// Copy shows the icon fully opaque, while cut dims it
											// to 105 of 255; the look lasts only until the grid
											// next rebuilds the view.
											if (smbFileWrapper.getFile().isDirectory()) {
												((ImageView) itemView.findViewById(R.id.folder_icon)).setAlpha(0xFF);
											} else if (smbFileWrapper.getFile().isFile()) {
												((ImageView) itemView.findViewById(R.id.file_icon)).setAlpha(0xFF);
											}
										} catch (SmbException e) {
											e.printStackTrace();
										}
										// Replaces the whole Clipboard with this single entry,
										// marked for copy.
										copyFile(smbFileWrapper.getFile());
										break;
									case 1:
										try {
											if (smbFileWrapper.getFile().isDirectory()) {
												((ImageView) itemView.findViewById(R.id.folder_icon)).setAlpha(0x69);
											} else if (smbFileWrapper.getFile().isFile()) {
												((ImageView) itemView.findViewById(R.id.file_icon)).setAlpha(0x69);
											}
										} catch (SmbException e) {
											e.printStackTrace();
										}
										cutFile(smbFileWrapper.getFile());
										break;
									case 2:
										pasteFile();
										break;
									case 3:
										renameSmbFile(smbFileWrapper);
										break;
									case 4:
										// This only asks for confirmation; the entry is deleted in
										// the dialog's OK handler.
										deleteSmbFile(new SmbFile[] { smbFileWrapper.getFile() });
										break;
									default:
										break;
								}
								dialog.dismiss();
							}
						}).show();
				consumed = true;
			}
			return consumed;
		}
	};

	private AdapterView.OnItemClickListener resourceGridClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			SmbFileWrapper smbFileWrapper = resourceAdapter.get(position);

			try {
				// In multi mode a tap adds the entry to Clipboard or removes it and redraws to
				// show the change; outside multi mode only directories react, by opening, and a
				// tap on a file does nothing.
				if (multiMode) {

					SmbFile file = smbFileWrapper.getFile();

					if (Clipboard.contain(file)) {
						Clipboard.remove(file);
					} else {
						Clipboard.addClipboard(file);
					}

					resourceAdapter.notifyDataSetChanged();
				} else {
					if (smbFileWrapper.getFile().isDirectory()) {

						// Opening a directory just moves the current directory, and LoadFileTask
						// takes care of listing it and relabelling the path.
						currentSmbFile = smbFileWrapper.getFile();

						showFileList();
					}
				}
			} catch (SmbException e) {
				e.printStackTrace();
			}
		}
	};

	// Hides entries containing "$", such as administrative shares.
	private SmbFilenameFilter smbFilenameFilter = new SmbFilenameFilter() {

		@Override
		public boolean accept(SmbFile dir, String path) throws SmbException {
			return path.indexOf("$") == -1;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lan_sharing);

		edit_ip_address = (AutoCompleteTextView) findViewById(R.id.edit_ip_address);
		btn_access = (Button) findViewById(R.id.btn_access);
		resourceGrid = (GridView) findViewById(R.id.resource_grid);

		file_path = (TextView) findViewById(R.id.file_path);
		btn_home = (Button) findViewById(R.id.btn_home);
		btn_back = (Button) findViewById(R.id.btn_back);

		btn_multi = (Button) findViewById(R.id.btn_multi);
		btn_paste = (Button) findViewById(R.id.btn_paste);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);

		btn_home.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_multi.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		btn_paste.setOnClickListener(this);

		btn_access.setOnClickListener(this);

		// Folders and files get different layouts; the adapter picks one through isDirectory for
		// each entry.
		resourceAdapter = new ResourceGridAdapter(this, R.layout.folder, R.layout.file);
		resourceGrid.setAdapter(resourceAdapter);
		resourceGrid.setOnItemClickListener(resourceGridClickListener);
		resourceGrid.setOnItemLongClickListener(resourceLongClickListener);
		edit_ip_address.addTextChangedListener(watcher);

		// Past addresses, newest first by their time column, fill the suggestions of the address
		// box; managedQuery ties the cursor to the activity's lifecycle.
		Cursor cursor = managedQuery(FileColumn.IPRecord.CONTENT_URI, projection, null, null, "time desc");

		String[] from = new String[] { "ip" };
		int[] to = new int[] { android.R.id.text1 };

		SimpleCursorAdapter ipCursorAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, from, to);

		// Without this converter, picking a suggestion would not put the plain address text into
		// the box.
		ipCursorAdapter.setCursorToStringConverter(cursorToStringConverter);

		edit_ip_address.setAdapter(ipCursorAdapter);

		// Sets the initial enabled state of Access, since the watcher fires only on later edits.
		init();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Two columns in portrait and four in landscape; any other orientation value leaves the
		// column count unchanged.
		if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
			resourceGrid.setNumColumns(2);
		} else if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			resourceGrid.setNumColumns(4);
		}
	}

	private void init() {
		String ip = edit_ip_address.getText().toString();
		if (TextUtils.isEmpty(ip)) {
			btn_access.setEnabled(false);
		} else {
			btn_access.setEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.lan_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem newFileItem = menu.findItem(R.id.menu_new_file);
		MenuItem newDirItem = menu.findItem(R.id.menu_new_dir);
		MenuItem menuPasteItem = menu.findItem(R.id.menu_paste);
		MenuItem menuMultiItem = menu.findItem(R.id.menu_multi);
		MenuItem menuOptionItem = menu.findItem(R.id.menu_option);

		// New file, new folder, multi select and paste are enabled only below the host root, with
		// paths compared ignoring case; at the root, or before any connection, all four are
		// disabled.
		if (rootSmbFile != null && currentSmbFile != null && !rootSmbFile.getPath().equalsIgnoreCase(currentSmbFile.getPath())) {
			newFileItem.setEnabled(true);
			newDirItem.setEnabled(true);
			menuMultiItem.setEnabled(true);

			// Paste is enabled only while Clipboard holds something.
			if (Clipboard.isEmpty()) {
				menuPasteItem.setEnabled(false);
			} else {
				menuPasteItem.setEnabled(true);
			}
		} else {
			newFileItem.setEnabled(false);
			newDirItem.setEnabled(false);
			menuMultiItem.setEnabled(false);
			menuPasteItem.setEnabled(false);
		}

		if (multiMode) {
			menuMultiItem.setTitle(R.string.close_multi_select);
		} else {
			menuMultiItem.setTitle(R.string.open_multi_select);
		}

		// The bulk operation item is hidden unless multi mode is on and at least one entry is
		// selected.
		menuOptionItem.setVisible(false);

		if (multiMode && !Clipboard.isEmpty()) {
			menuOptionItem.setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_option:
				option();
				break;
			case R.id.menu_multi:
				startMulti();
				break;
			case R.id.menu_new_dir:
				createDirectory();
				break;
			case R.id.menu_new_file:
				createFile();
				break;
			case R.id.menu_paste:
				pasteFile();
				break;
			default:
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Switches multi mode on or off. Both directions clear the Clipboard, so entering multi mode
	 * throws away any pending single copy or cut; the toast shows the label of the switch being
	 * made.
	 */
	private void startMulti() {

		if (multiMode) {
			ResourceUtils.toast(LanSharingActivity.this, R.string.close_multi_select);
			Clipboard.clearClipboard();
			resourceAdapter.notifyDataSetChanged();
		} else {
			ResourceUtils.toast(LanSharingActivity.this, R.string.open_multi_select);
			Clipboard.clearClipboard();
		}

		// onMultiChange must follow every change of multiMode, or the button labels no longer
		// match what onClick does.
		multiMode = !multiMode;
		onMultiChange();
		resourceAdapter.notifyDataSetChanged();
	}

	private void showFileList() {
		new LoadFileTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back first leaves multi mode, then climbs one directory at a time, and only at the root
		// or before connecting falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (multiMode) {
				ResourceUtils.toast(LanSharingActivity.this, R.string.close_multi_select);
				Clipboard.clearClipboard();
				resourceAdapter.notifyDataSetChanged();

				multiMode = !multiMode;
				onMultiChange();
			} else {
				if (rootSmbFile != null && currentSmbFile != null && !rootSmbFile.getPath().equalsIgnoreCase(currentSmbFile.getPath())) {
					handled = back();
				} else {
					handled = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {

		if (v == btn_home) {

			currentSmbFile = rootSmbFile;

			try {
				if (currentSmbFile != null && currentSmbFile.isDirectory()) {
					showFileList();
				}
			} catch (SmbException e) {
				e.printStackTrace();
			}
		} else if (v == btn_back) {

			// In multi mode the back, refresh and paste buttons mean cut, delete and copy,
			// matching the labels that onMultiChange sets.
			if (multiMode) {
				ResourceUtils.toast(LanSharingActivity.this, R.string.cut);
				cutFile();
			} else {
				back();
			}
		} else if (v == btn_multi) {
			startMulti();
		} else if (v == btn_refresh) {
			if (multiMode) {
				ResourceUtils.toast(LanSharingActivity.this, R.string.delete);
				deleteFile();
			} else {
				try {
					if (currentSmbFile != null && currentSmbFile.isDirectory()) {
						showFileList();
					}
				} catch (SmbException e) {
					e.printStackTrace();
				}
			}
		} else if (v == btn_paste) {
			if (multiMode) {
				ResourceUtils.toast(LanSharingActivity.this, R.string.copy);
				copyFile();
			} else {
				if (rootSmbFile != null && currentSmbFile != null) {

					// This compares references, so it is true only while currentSmbFile is the
					// very object set on connect or by Home; a directory reached through back() is
					// a new object, so there the paste goes on to pasteFile even when it is the
					// root.
					if (rootSmbFile == currentSmbFile) {
						if (Clipboard.isCopy()) {
							ResourceUtils.toast(LanSharingActivity.this, R.string.copy_file_unsuccess);
						} else if (Clipboard.isCut()) {
							ResourceUtils.toast(LanSharingActivity.this, R.string.cut_file_unsuccess);
						}
					} else {
						pasteFile();
					}
				}
			}
		} else if (v == btn_access) {

			String ip = edit_ip_address.getText().toString();

			if (!TextUtils.isEmpty(ip)) {

				// The address is recorded before the connection is tried, so failed addresses also
				// show up in the suggestions.
				ipRecord(ip);

				// Two nulls still give ConnectTask two parameters, so the first try is made as
				// guest with an empty password and credentials are asked for only after an
				// authentication failure.
				new ConnectTask().execute(null, null);
			}
		}
	}

	/**
	 * Keeps one row per address. An existing row gets its time refreshed, in seconds, so it sorts
	 * first among the suggestions; otherwise a new row is inserted.
	 */
	private void ipRecord(String ip) {
		String selection = "ip = ?";
		String[] selectionArgs = { ip };
		Cursor cursor = getContentResolver().query(FileColumn.IPRecord.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null && cursor.moveToNext()) {
			long id = cursor.getLong(1);
			Uri uri = ContentUris.withAppendedId(FileColumn.IPRecord.CONTENT_URI, id);
			ContentValues values = new ContentValues();
			values.put("ip", ip);
			values.put("time", System.currentTimeMillis() / 1000);
			getContentResolver().update(uri, values, null, null);
		} else {
			ContentValues values = new ContentValues();
			values.put("ip", ip);
			values.put("time", System.currentTimeMillis() / 1000);
			getContentResolver().insert(FileColumn.IPRecord.CONTENT_URI, values);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Single-entry copy and cut, started from the long-press menu, replace whatever was selected
	 * before.
	 */
	private void copyFile(SmbFile smbFile) {
		Clipboard.clearClipboard();
		Clipboard.addCopyClipboard(smbFile);
	}

	private void cutFile(SmbFile smbFile) {
		Clipboard.clearClipboard();
		Clipboard.addCutClipboard(smbFile);
	}

	/**
	 * With an empty Clipboard nothing happens. A paste into a directory that is itself on the
	 * Clipboard is refused with the failure toast of the pending copy or cut.
	 */
	private void pasteFile() {
		if (!Clipboard.isEmpty()) {
			if (Clipboard.isCopy() && !Clipboard.contain(currentSmbFile)) {

				// toArray returns Object[], which matches the Object varargs of both tasks.
				new CopyAsyncTask().execute(Clipboard.getClipboard().toArray());

			} else if (Clipboard.isCut() && !Clipboard.contain(currentSmbFile)) {

				new CutAsyncTask().execute(Clipboard.getClipboard().toArray());

			} else {
				if (Clipboard.isCopy()) {
					ResourceUtils.toast(LanSharingActivity.this, R.string.copy_file_unsuccess);
				} else if (Clipboard.isCut()) {
					ResourceUtils.toast(LanSharingActivity.this, R.string.cut_file_unsuccess);
				}
			}
		}
	}

	private void deleteSmbFile(final SmbFile[] smbFiles) {
		new FileManagerDialog.Builder(LanSharingActivity.this).setDialogTitle(R.string.app_name).setDialogMessage(R.string.delete_message)
				.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting runs in the UI thread after the dialog closes; the first
						// SmbException ends the loop, so entries before it stay deleted and those
						// after it remain.
						dialog.dismiss();
						try {
							for (SmbFile smbFile : smbFiles) {
								smbFile.delete();
							}
							ResourceUtils.toast(LanSharingActivity.this, R.string.delete_success);
							showFileList();
						} catch (SmbException e) {
							ResourceUtils.toast(LanSharingActivity.this, R.string.delete_unsuccess);
							e.printStackTrace();
						}
					}
				}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void renameSmbFile(final SmbFileWrapper smbFile) {

		final EditText editText = new EditText(LanSharingActivity.this);
		editText.setHint(R.string.file_name);
		editText.setText(smbFile.getName());

		new FileManagerDialog.Builder(LanSharingActivity.this).setDialogTitle(R.string.rename).setDialogView(editText)
				.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The name is read back from the dialog's view rather than from editText,
						// which is the same view passed to setDialogView.
						FileManagerDialog resourceDialog = (FileManagerDialog) dialog;
						EditText edit_name = (EditText) resourceDialog.getView();

						if (!TextUtils.isEmpty(edit_name.getText().toString().trim())) {

							try {
								// The new name is added to currentSmbFile's path, which ends in a
								// slash for a directory, and the same credentials are reused; the
								// rename is tried only if nothing by that name exists yet.
								SmbFile newSmbFilePath = new SmbFile(currentSmbFile.getPath() + edit_name.getText().toString().trim(),
										(NtlmPasswordAuthentication) currentSmbFile.getPrincipal());

								if (!newSmbFilePath.exists()) {
									try {
										smbFile.getFile().renameTo(newSmbFilePath);
										showFileList();
										ResourceUtils.toast(LanSharingActivity.this, R.string.rename_file_success);
									} catch (SmbException e) {
										showMessageDialog(R.string.app_name, R.string.rename_file_unsuccess);
										e.printStackTrace();
									}
								} else {
									showMessageDialog(R.string.app_name, R.string.dir_exites);
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (SmbException e) {
								e.printStackTrace();
							}
							// dismiss is called only for a non-blank name, even when the rename
							// failed or the name was already taken.
							dialog.dismiss();
						}
					}
				}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private SmbFile getRootFile(String ip, String username, String password) {
		String url = "smb://" + ip + "/";

		SmbFile file = null;

		try {
			// The name and password stay out of the address, so any character may be in them.
			file = new SmbFile(url, new NtlmPasswordAuthentication(null, username == null ? "guest" : username,
					password == null ? "" : password));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * Moves currentSmbFile to its parent, keeping the same credentials, starts a listing and
	 * returns false. It returns true at the root, before any connection, or when the parent path
	 * cannot be parsed; onKeyDown passes that value on as its own result.
	 */
	private boolean back() {
		if (rootSmbFile != null && currentSmbFile != null && !rootSmbFile.getPath().equalsIgnoreCase(currentSmbFile.getPath())) {
			try {
				currentSmbFile = new SmbFile(currentSmbFile.getParent(), (NtlmPasswordAuthentication) currentSmbFile.getPrincipal());
				showFileList();
				return false;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	private void createFile() {
		final EditText editText = new EditText(LanSharingActivity.this);
		editText.setHint(R.string.file_name);
		new FileManagerDialog.Builder(LanSharingActivity.this).setDialogTitle(R.string.new_file).setDialogView(editText)
				.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						FileManagerDialog resourceDialog = (FileManagerDialog) dialog;
						EditText edit_name = (EditText) resourceDialog.getView();

						if (!TextUtils.isEmpty(edit_name.getText().toString().trim())) {

							try {
								// Declared final so that the overwrite dialog below can reach the
								// same target.
								final SmbFile newSmbFilePath = new SmbFile(currentSmbFile.getPath() + edit_name.getText().toString().trim(),
										(NtlmPasswordAuthentication) currentSmbFile.getPrincipal());

								if (!newSmbFilePath.exists()) {
									try {
										newSmbFilePath.createNewFile();
										showFileList();
										ResourceUtils.toast(LanSharingActivity.this, R.string.create_file_success);
									} catch (IOException e) {
										showMessageDialog(R.string.app_name, R.string.create_file_unsuccess);
									}
								} else {
									// When the name already exists the user is asked before
									// replacing it; OK deletes the old entry and then creates an
									// empty file in its place.
									new FileManagerDialog.Builder(LanSharingActivity.this).setDialogTitle(R.string.app_name)
											.setDialogMessage(R.string.file_exites)
											.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													try {
														newSmbFilePath.delete();
														newSmbFilePath.createNewFile();
														showFileList();
														ResourceUtils.toast(LanSharingActivity.this, R.string.create_file_success);
													} catch (IOException e) {
														showMessageDialog(R.string.app_name, R.string.create_file_unsuccess);
													}
													dialog.dismiss();
												}
											}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (SmbException e) {
								e.printStackTrace();
							}

							dialog.dismiss();
						}
					}
				}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void createDirectory() {
		final EditText editText = new EditText(LanSharingActivity.this);
		editText.setHint(R.string.dir_name);
		new FileManagerDialog.Builder(LanSharingActivity.this).setDialogTitle(R.string.new_dir).setDialogView(editText)
				.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						FileManagerDialog resourceDialog = (FileManagerDialog) dialog;
						EditText edit_name = (EditText) resourceDialog.getView();

						if (!TextUtils.isEmpty(edit_name.getText().toString().trim())) {

							try {
								SmbFile newSmbFilePath = new SmbFile(currentSmbFile.getPath() + edit_name.getText().toString().trim(),
										(NtlmPasswordAuthentication) currentSmbFile.getPrincipal());

								// An existing entry by the same name, file or folder, blocks the
								// new folder with a message instead of offering to replace it.
								if (!newSmbFilePath.exists()) {
									try {
										newSmbFilePath.mkdir();
										showFileList();
										ResourceUtils.toast(LanSharingActivity.this, R.string.create_dir_success);
									} catch (SmbException e) {
										showMessageDialog(R.string.app_name, R.string.create_dir_unsuccess);
										e.printStackTrace();
									}
								} else {
									showMessageDialog(R.string.app_name, R.string.dir_exites);
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (SmbException e) {
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					}
				}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Streams one remote file into destDir under a free name from getNewSmbFile, reading 128 bytes
	 * at a time. It returns true only when the stream ran to its end without being cancelled; any
	 * IOException, including one from the name search, gives false.
	 */
	private boolean copySmbFile(SmbFile sourceFile, SmbFile destDir, boolean show) {

		boolean copied = false;

		try {

			// show is false when the call comes from cutSmbFile, which has already posted its own
			// message under the cut dialog id.
			if (show) {
				Message msg = new Message();
				msg.what = R.string.username;
				msg.obj = sourceFile;

				mHandler.sendMessage(msg);
			}

			BufferedInputStream bufferedInput = new BufferedInputStream(sourceFile.getInputStream());

			String newFileName = getNewSmbFile(sourceFile, destDir);
			SmbFile destFile = new SmbFile(destDir, newFileName + "/");
			BufferedOutputStream bufferedOutput = new BufferedOutputStream(destFile.getOutputStream());

			int num;
			byte[] bytes = new byte[128];

			// read returns -1 at the end of the stream; cancelProcess is checked between blocks,
			// so a cancel takes effect within 128 bytes.
			while ((num = bufferedInput.read(bytes, 0, bytes.length)) > 0) {
				if (cancelProcess) {
					break;
				}
				bufferedOutput.write(bytes, 0, num);
			}

			bufferedOutput.flush();

			bufferedOutput.close();
			bufferedInput.close();

			// A cancelled copy deletes the partly written target, so no truncated file is left
			// behind.
			if (cancelProcess) {
				if (destFile.exists()) {
					destFile.delete();
				}
			} else {
				copied = true;
			}
		} catch (FileNotFoundException e) {} catch (IOException e) {}
		return copied;
	}

	/**
	 * Same steps as the remote version above, but the source is a local file read through a
	 * FileInputStream.
	 */
	private boolean copySmbFile(File sourceFile, SmbFile destDir, boolean show) {

		boolean copied = false;

		try {

			if (show) {
				Message msg = new Message();
				msg.what = R.string.username;
				msg.obj = sourceFile;

				mHandler.sendMessage(msg);
			}

			BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(sourceFile));

			String newFileName = getNewSmbFile(sourceFile, destDir);
			SmbFile destFile = new SmbFile(destDir, newFileName + "/");
			BufferedOutputStream bufferedOutput = new BufferedOutputStream(destFile.getOutputStream());

			int num;
			byte[] bytes = new byte[128];

			while ((num = bufferedInput.read(bytes, 0, bytes.length)) > 0) {
				if (cancelProcess) {
					break;
				}
				bufferedOutput.write(bytes, 0, num);
			}

			bufferedOutput.flush();

			bufferedOutput.close();
			bufferedInput.close();

			if (cancelProcess) {
				if (destFile.exists()) {
					destFile.delete();
				}
			} else {
				copied = true;
			}
		} catch (FileNotFoundException e) {} catch (IOException e) {}
		return copied;
	}

	/**
	 * Recreates sourceFile under destDir with a free name and copies its children recursively.
	 * copied starts true and is OR-ed, so a child that fails to copy does not change the result;
	 * only an exception in this folder or the refusal check returns false.
	 */
	private boolean copySmbFolder(SmbFile sourceFile, SmbFile destDir) {

		boolean copied = true;

		try {
			// Copying the directory currently shown is refused: !copied is false here, and nothing
			// is created.
			if (cancelProcess || currentSmbFile.getPath().equals(sourceFile.getPath())) {
				return !copied;
			}

			String newFileName = getNewSmbFile(sourceFile, destDir);

			SmbFile destFile = new SmbFile(destDir, newFileName + "/");

			if (!destFile.exists()) {
				destFile.mkdirs();
			}

			SmbFile[] subFiles = sourceFile.listFiles();

			for (SmbFile file : subFiles) {
				if (file.isDirectory()) {
					copied |= copySmbFolder(file, destFile);
				} else if (file.isFile()) {
					copied |= copySmbFile(file, destFile, true);
				}
			}
		} catch (MalformedURLException e) {
			copied = false;
		} catch (UnknownHostException e) {
			copied = false;
		}
		catch (SmbException e) {
			copied = false;
		}

		return copied;
	}

	/**
	 * Local folder version. It returns true once every child has been tried, whatever each one
	 * returned, and false on cancellation or on an SMB error while naming, creating or listing.
	 */
	private boolean copySmbFolder(File sourceFile, SmbFile destDir) {

		boolean copied = false;

		if (cancelProcess) {
			return copied;
		}

		try {
			String newFileName = getNewSmbFile(sourceFile, destDir);

			SmbFile destFile = new SmbFile(destDir, newFileName + "/");

			if (!destFile.exists()) {
				destFile.mkdirs();
			}

			File[] subFiles = sourceFile.listFiles();

			for (File file : subFiles) {
				if (file.isDirectory()) {
					copied |= copySmbFolder(file, destFile);
				} else if (file.isFile()) {
					copied |= copySmbFile(file, destFile, true);
				}
			}

			copied = true;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}

		return copied;
	}

	/**
	 * Moves one remote file: it posts progress under the cut dialog id, copies without the copy
	 * message, and deletes the source only after the copy worked. If deleting throws, the copy
	 * stays in place and the result is false.
	 */
	private boolean cutSmbFile(SmbFile sourceFile, SmbFile destDir) {

		boolean cut = false;

		try {

			if (cancelProcess) {
				return cut;
			}

			Message msg = new Message();
			msg.what = R.string.password;
			msg.obj = sourceFile;

			mHandler.sendMessage(msg);

			if (copySmbFile(sourceFile, destDir, false)) {
				sourceFile.delete();
				cut = true;
			}
		} catch (IOException e) {}
		return cut;
	}

	private boolean cutSmbFile(File sourceFile, SmbFile destDir) {

		boolean cut = false;

		if (cancelProcess) {
			return cut;
		}

		Message msg = new Message();
		msg.what = R.string.password;
		msg.obj = sourceFile;

		mHandler.sendMessage(msg);

		// The local source is deleted only after a complete, uncancelled copy.
		if (copySmbFile(sourceFile, destDir, false)) {
			sourceFile.delete();
			cut = true;
		}

		return cut;
	}

	/**
	 * Moves a remote folder by creating a free-named twin under destDir, moving each child into
	 * it, and then removing the source.
	 */
	private boolean cutSmbFolder(SmbFile sourceFile, SmbFile destDir) {

		boolean cut = false;

		try {
			if (cancelProcess || currentSmbFile.getPath().indexOf(sourceFile.getPath()) != -1) {
				return cut;
			}

			String newFileName = getNewSmbFile(sourceFile, destDir);

			SmbFile destFile = new SmbFile(destDir, newFileName + "/");

			if (!destFile.exists()) {
				destFile.mkdirs();
			}

			SmbFile[] subFiles = sourceFile.listFiles();

			// The source folder is removed only if every child reported success; otherwise it
			// stays behind with the children that did not move, and the method still returns true.
			boolean haveAllDeleted = true;

			for (SmbFile file : subFiles) {
				if (file.isDirectory()) {
					haveAllDeleted &= cutSmbFolder(file, destFile);
				} else {
					// Here every entry that is not a directory goes to cutSmbFile, whereas the
					// local version below also checks isFile.
					haveAllDeleted &= cutSmbFile(file, destFile);
				}
			}

			if (haveAllDeleted) {
				sourceFile.delete();
			}

			cut = true;

		} catch (MalformedURLException e) {} catch (UnknownHostException e) {}
		catch (SmbException e) {}

		return cut;
	}

	/**
	 * Local folder version of the move, sending each child through the local cut helpers into the
	 * new remote folder.
	 */
	private boolean cutSmbFolder(File sourceFile, SmbFile destDir) {

		boolean cut = false;

		try {
			if (cancelProcess) {
				return cut;
			}

			String newFileName = getNewSmbFile(sourceFile, destDir);

			SmbFile destFile = new SmbFile(destDir, newFileName + "/");

			if (!destFile.exists()) {
				destFile.mkdirs();
			}

			File[] subFiles = sourceFile.listFiles();

			boolean haveAllDeleted = true;

			for (File file : subFiles) {
				if (file.isDirectory()) {
					haveAllDeleted &= cutSmbFolder(file, destFile);
				} else if (file.isFile()) {
					haveAllDeleted &= cutSmbFile(file, destFile);
				}
			}

			if (haveAllDeleted) {
				sourceFile.delete();
			}

			cut = true;

		} catch (MalformedURLException e) {} catch (UnknownHostException e) {}
		catch (SmbException e) {}

		return cut;
	}

	/**
	 * Finds the first name that is free in destDir. It tries the source name, then the copy string
	 * followed by the name, then the copy string, " (2) " and the name, then "(3)", and so on.
	 * Example: if name and the first copy form are both taken, index has reached 2 and the result
	 * is the "(2)" form.
	 */
	private String getNewSmbFile(SmbFile sourceFile, SmbFile destDir)
			throws MalformedURLException, UnknownHostException, SmbException {

		// The base name comes from SmbFileWrapper, the same wrapper the grid uses to show names.
		String sourceName = new SmbFileWrapper(LanSharingActivity.this, sourceFile).getName();
		String newFileName = sourceName;

		SmbFile newFile;
		int index = 1;

		// An error while looking ends the search and goes to the caller, whose copy or cut then
		// fails, instead of asking the share again and again.
		while (true) {
			try {
				while (true) {
					newFile = new SmbFile(destDir, newFileName);
					if (!newFile.exists()) {
						return newFileName;
					} else {
						if (index > 1) {
							newFileName = getResources().getString(R.string.copy) + " (" + index + ") " + sourceName;
						} else {
							newFileName = getResources().getString(R.string.copy) + " " + sourceName;
						}
						index++;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw e;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				throw e;
			} catch (SmbException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Same naming rule for a local source, taking the base name from File.getName.
	 */
	private String getNewSmbFile(File sourceFile, SmbFile destDir)
			throws MalformedURLException, UnknownHostException, SmbException {

		String sourceName = sourceFile.getName();
		String newFileName = sourceName;

		SmbFile newFile;
		int index = 1;

		// An error while looking ends the search and goes to the caller, whose copy or cut then
		// fails, instead of asking the share again and again.
		while (true) {
			try {
				while (true) {
					newFile = new SmbFile(destDir, newFileName);
					if (!newFile.exists()) {
						return newFileName;
					} else {
						if (index > 1) {
							newFileName = getResources().getString(R.string.copy) + " (" + index + ") " + sourceName;
						} else {
							newFileName = getResources().getString(R.string.copy) + " " + sourceName;
						}
						index++;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw e;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				throw e;
			} catch (SmbException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Menu for the selected entries in multi mode; positions 0 to 2 map to copy, cut and delete,
	 * so R.array.multi_file must keep that order.
	 */
	private void option() {

		new FileManagerDialog.Builder(LanSharingActivity.this).setDialogTitle(R.string.app_name)
				.setDialogItems(R.array.multi_file, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								copyFile();
								break;
							case 1:
								cutFile();
								break;
							case 2:
								deleteFile();
								break;
							default:
								break;
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Marks the current selection for copy and leaves multi mode; the Clipboard keeps its entries
	 * for a later paste, and the redraw removes the green marks.
	 */
	private void copyFile() {
		Clipboard.setType(Clipboard.TYPE_COPY);

		if (multiMode) {
			multiMode = !multiMode;
			onMultiChange();
		}
		resourceAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks the current selection for cut and leaves multi mode, in the same way as copyFile.
	 */
	private void cutFile() {
		Clipboard.setType(Clipboard.TYPE_CUT);

		if (multiMode) {
			multiMode = !multiMode;
			onMultiChange();
		}
		resourceAdapter.notifyDataSetChanged();
	}

	/**
	 * Leaves multi mode, then asks to confirm deleting every selected entry. toArray(files) needs
	 * every Clipboard entry to be an SmbFile.
	 */
	private void deleteFile() {

		if (multiMode) {
			multiMode = !multiMode;
			onMultiChange();
		}

		SmbFile[] files = new SmbFile[Clipboard.size()];

		deleteSmbFile(Clipboard.getClipboard().toArray(files));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Swaps icons and labels of the three bottom buttons so they match the meaning onClick gives
	 * them in the current mode; the multi button reads cancel while multi mode is on.
	 */
	private void onMultiChange() {
		if (multiMode) {
			btn_paste.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_copy, 0, 0);
			btn_back.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_cut, 0, 0);
			btn_refresh.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_delete, 0, 0);

			btn_paste.setText(R.string.copy);
			btn_back.setText(R.string.cut);
			btn_refresh.setText(R.string.delete);
			btn_multi.setText(R.string.cancel);

		} else {
			btn_paste.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_paste, 0, 0);
			btn_back.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_back, 0, 0);
			btn_refresh.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);

			btn_paste.setText(R.string.paste);
			btn_back.setText(R.string.back);
			btn_refresh.setText(R.string.refresh);
			btn_multi.setText(R.string.multi);
		}
	}
}
