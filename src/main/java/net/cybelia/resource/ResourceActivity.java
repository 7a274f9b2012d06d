/*
 * Shows a directory of the device file system as a grid and lets the user open, copy, move,
 * rename, delete and share entries, starting at external storage or at a directory passed in by a
 * pick-directory intent. Opening a directory sets currentFile and calls showFileList, whose
 * LoadFileTask saves the outgoing listing on stack before loading the new one; back() restores
 * listings from that stack. Multi-select mode turns item clicks into toggles on the static
 * Clipboard and gives the bottom buttons copy, cut and delete roles. Pasting and deleting run in
 * AsyncTasks that call recursive helpers; these post progress to the inherited mHandler and stop
 * early once the inherited cancelProcess flag is set.
 */
package net.cybelia.resource;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import net.cybelia.resource.util.Constant;
import net.cybelia.resource.util.ResourceUtils;
import net.cybelia.resource.view.CheckImageView;
import net.cybelia.resource.vo.FileWrapper;
import net.cybelia.resource.vo.SmbFileWrapper;
import net.youmi.android.AdView;
import net.youmi.android.appoffers.AppOffersManager;

public class ResourceActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Read once when the class loads; it is the home directory, the default entry root, and the
	 * directory where back() asks for a second press before exiting.
	 */
	private static File SDCARD = Environment.getExternalStorageDirectory();		//SD卡目录。
	
	/**
	 * Only compared with each other and stored in sortMode, where they drive the check marks of
	 * the sort dialog.
	 */
	private static final int SORT_MODE_NAME = 2131100650;						//文件排列模式为名称
	private static final int SORT_MODE_SIZE = 2131100651;						//文件排列模式为大小
	private static final int SORT_MODE_TYPE = 2131100652;						//文件排列模式为类型
	private static final int SORT_MODE_TIME = 2131100653;						//文件排列模式为时间
		
	/**
	 * These dialog keys are string resource ids reused as numbers. They only need to differ from
	 * each other.
	 */
	private static final int DIALOG_VIEW 	= R.string.home;
	private static final int DIALOG_SORT 	= R.string.username;
	private static final int DIALOG_AD 		= R.string.password;
	
	
	private boolean showHideFile = false;										//是否显示隐藏的文件。
	private int		sortMode = SORT_MODE_NAME;									//文件排列模式。
	
	/**
	 * Built lazily on first use and then reused, so their checked items are set again after every
	 * show().
	 */
	private FileManagerDialog viewDialog = null;
	private FileManagerDialog sortDialog = null;
	private FileManagerDialog adDialog 	 = null;
	
	private GridView 	resourceGrid;											//显示资源信息的表格。
	private Button		btn_back;												//返回按钮。
	private Button		btn_home;												//回到主目录。
	private Button		btn_multi;												//打开复选(剪切，复制)。
	private Button		btn_search;												//搜索按钮。
	private Button		btn_paste;												//粘贴按钮。
	

	private TextView	file_path;												//显示当前的路径。
	private ResourceGridAdapter resourceAdapter;								//适配数据源给表格。
	/**
	 * Each entry is a snapshot of a directory, its listing and its scroll position.
	 * LoadFileTask.onPreExecute pushes entries, back() pops them and the home button clears them.
	 */
	private Stack<FileData> stack;												//压入主要目录的堆栈，来实现返回键。
	private boolean		multiMode = false;										//是否打开复选(剪切，复制)。
	/**
	 * Starts true so the first onResume loads the list. Choosing cut sets it again, so the next
	 * resume reloads the directory.
	 */
	private boolean		reQuery   = true;										//是否需要重新查询
	/**
	 * Set by the first back press at the external storage root and cleared by a delayed message
	 * 3000 ms later. While it is set and the stack is empty, back() finishes the activity.
	 */
	private boolean		canExites = false;										//是否退出
	
	private File rootFile;														//程序进入的根目录。
	private File currentFile;													//当前显示的目录。
	
	/**
	 * Updated only when scrolling stops. It is stored in each FileData so back() can restore the
	 * scroll position.
	 */
	private int position;														//列表停止滑动时第一个可见项的位置
	
	/**
	 * Case-insensitive comparison by name. LoadFileTask applies it to every fresh listing, so a
	 * reload always shows name order, whatever sortMode holds.
	 */
	private Comparator<FileWrapper> nameComparator = new Comparator<FileWrapper>() {
		@Override
		public int compare(FileWrapper file1, FileWrapper file2) {
			return file1.getFile().getName().compareToIgnoreCase(file2.getFile().getName());
		}
	};
	
	/**
	 * Ascending by File.length(), so the smallest entries come first.
	 */
	private Comparator<FileWrapper> sizeComparator = new Comparator<FileWrapper>() {
		@Override
		public int compare(FileWrapper file1, FileWrapper file2) {
			return Long.valueOf(file1.getFile().length()).compareTo(file2.getFile().length());
		}
	};
	
	/**
	 * Orders by postfix, ignoring case; an entry without a postfix sorts before one that has one.
	 * Example: null vs "txt" gives -1, "JPG" vs "png" compares as "jpg" < "png" and gives a
	 * negative value, and two null postfixes give 0.
	 */
	private Comparator<FileWrapper> typeComparator = new Comparator<FileWrapper>() {
		@Override
		public int compare(FileWrapper file1, FileWrapper file2) {
			if(file1.getPostfix() != null && file2.getPostfix() != null){
				return file1.getPostfix().compareToIgnoreCase(file2.getPostfix());
			} else if(file1.getPostfix() == null && file2.getPostfix() != null){
				return -1;
			} else if(file1.getPostfix() != null && file2.getPostfix() == null){
				return 1;
			}
			return 0;
		}
	};
	
	/**
	 * Ascending by lastModified, so the oldest entries come first.
	 */
	private Comparator<FileWrapper> timeComparator = new Comparator<FileWrapper>() {
		@Override
		public int compare(FileWrapper file1, FileWrapper file2) {
			return Long.valueOf(file1.getFile().lastModified()).compareTo(file2.getFile().lastModified());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// 设置该应用的评论回复提醒策，含有新回复时通知栏会有提示
	    UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
	    
		adView 			= (AdView) findViewById(R.id.adView);
		resourceGrid	= (GridView)findViewById(R.id.resource_grid);
		file_path 		= (TextView)findViewById(R.id.file_path);
		btn_home 		= (Button)findViewById(R.id.btn_home);
		btn_back 		= (Button)findViewById(R.id.btn_back);
		btn_multi 		= (Button)findViewById(R.id.btn_multi);
		btn_paste 		= (Button)findViewById(R.id.btn_paste);
		btn_search 		= (Button)findViewById(R.id.btn_search);
		
		btn_home.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_multi.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		btn_paste.setOnClickListener(this);
		
		rootFile = SDCARD;
		
		//判断是从哪个地方进入的。
		Intent intent = this.getIntent();
		// A pick-directory intent replaces the root with the path of the intent data; a path that
		// does not exist shows a toast and calls finish().
		if(intent != null && Constant.ACTION_PICK_DIRECTORY.equals(intent.getAction())){
			rootFile = new File(intent.getData().getPath());
			
			if(!rootFile.exists()){
				ResourceUtils.toast(this, R.string.dir_not_exites);
				this.finish();
			}
		} else {
			// showAd is inherited. Only a normal launch shows the remove-ads hint.
			if(showAd){
				ResourceUtils.toast(this, this.getString(R.string.remove_ads_tip));
			}
		}
		
		this.currentFile = rootFile; 	//设置当前目录为程序进入目录。
		

		// Starts in list mode (folder/file layouts, isThumbnail false) with no entries.
		resourceAdapter = new ResourceGridAdapter(this, R.layout.folder, R.layout.file, this.currentFile);
		
		resourceGrid.setAdapter(resourceAdapter);
		resourceGrid.setOnItemClickListener(this.resourceGridClickListener);
		resourceGrid.setOnItemLongClickListener(this.resourceLongClickListener);
		resourceGrid.setOnScrollListener(ResourceActivity.this);
		
		stack = new Stack<FileData>();
		
		AppOffersManager.init(this, "YOUR_APP_ID", "YOUR_APP_SECRET", false);
		
		// Creates the launcher shortcut only when getCreateShortCut() reports that it has not been
		// made yet.
		if(!this.getCreateShortCut()){
			this.createShortCut();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//判断是否有文件信息的改动，重新查询。
		if(reQuery){
			this.showFileList();
			reQuery = false;
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		//图标显示多少排，根据旋转屏幕随时改变。
		if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation)	{ 
			resourceGrid.setNumColumns(2);							//竖屏
		} else if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation){ 
			resourceGrid.setNumColumns(4);							//横屏
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.file_manager_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem newFileItem   	= menu.findItem(R.id.menu_new_file);
		MenuItem newDirItem    	= menu.findItem(R.id.menu_new_dir);
		MenuItem menuPasteItem	= menu.findItem(R.id.menu_paste);
		MenuItem menuSearchItem = menu.findItem(R.id.menu_search);
		MenuItem menuMultiItem  = menu.findItem(R.id.menu_multi);
		MenuItem menuOptionItem = menu.findItem(R.id.menu_option);
		
		//根据当前所处位置，来设置文件夹是否可用。
		if(currentFile == null || (currentFile.getPath().indexOf(SDCARD.getPath()) == -1 && !currentFile.getPath().startsWith("/sdcard"))){
			newFileItem.setEnabled(false);
			newDirItem.setEnabled(false);
			menuSearchItem.setEnabled(false);
		} else {
			newFileItem.setEnabled(true);
			newDirItem.setEnabled(true);
			menuSearchItem.setEnabled(true);
		}
		
		if(Clipboard.isEmpty()){
			menuPasteItem.setEnabled(false);
		} else {
			menuPasteItem.setEnabled(true);
		}
		if(multiMode){
			menuMultiItem.setTitle(R.string.close_multi_select);
		} else {
			menuMultiItem.setTitle(R.string.open_multi_select);
		}
		menuOptionItem.setVisible(false);
		// The batch operation entry appears only when multi-select is on and at least one entry is
		// selected.
		if(multiMode && !Clipboard.isEmpty()){
			menuOptionItem.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
			case R.id.menu_new_dir:
				createDirectory();
				break;
			case R.id.menu_new_file:
				createFile();
				break;
			case R.id.menu_paste:
				pasteFile();
				break;
			case R.id.menu_view:
				showViewMode();
				break;
			case R.id.menu_option:
				option();
				break;
			case R.id.menu_multi:
				startMulti();
				break;
			case R.id.menu_search:
				onSearchRequested();
				break;
			case R.id.menu_sort:
				showSortMode();
				break;
			case R.id.menu_remove_ad:
				showFileManagerDialog(DIALOG_AD);
				break;
			case R.id.menu_app_recommend:
				AppOffersManager.showAppOffers(this);
				break;
			case R.id.menu_feedback:
				UMFeedbackService.openUmengFeedbackSDK(this);
				break;
			case R.id.menu_lan_sharing:{
				Intent intent = new Intent(this,LanSharingActivity.class);
				this.startActivity(intent);
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * 启动文件复选（剪切，复制）。
	 */
	private void startMulti(){
		if(multiMode){
			ResourceUtils.toast(this, R.string.close_multi_select);		
			Clipboard.clearClipboard();									//清空剪贴板和界面的复选状态
			resourceAdapter.notifyDataSetChanged();						//通知适配器刷新数据
		} else {
			ResourceUtils.toast(this, R.string.open_multi_select);
			Clipboard.clearClipboard();									//清空剪贴板和界面的复选状态
		}
		multiMode = !multiMode;
		this.onMultiChange();
		resourceAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 根据编号显示显示模式、排序方式或去广告的 Dialog对象。
	 */
	private void showFileManagerDialog(int dialog){
		if(DIALOG_VIEW == dialog){
			if(viewDialog == null){
				viewDialog = new FileManagerDialog.Builder(this).setDialogTitle(R.string.view).setDialogItems(R.array.view_mode, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FileManagerDialog fileDialog = (FileManagerDialog)dialog;
						
						// Items 0 and 1 switch layouts and reload. In thumbnail mode the reload's
						// onPostExecute also starts LoadImageVideoTask.
						switch (which) {
							case 0://缩略图
								resourceAdapter.setThumbnail(true);
								resourceAdapter.setLayout(R.layout.thumbnail_folder, R.layout.thumbnail_file);
								ResourceActivity.this.showFileList();
								break;
							case 1://列表
								resourceAdapter.setThumbnail(false);
								resourceAdapter.setLayout(R.layout.folder, R.layout.file);
								ResourceActivity.this.showFileList();
								break;
							case 2://隐藏文件
								// Hidden entries are filtered in LoadFileTask.doInBackground, so
								// changing this flag needs a reload.
								showHideFile = !showHideFile;
								if(showHideFile){
									fileDialog.setChecked(2, true);
								} else {
									fileDialog.setChecked(2, false);
								}
								
								ResourceActivity.this.showFileList();
								break;
						}
					}
				}).create();
			}
			
			viewDialog.show();
			
			viewDialog.setChecked(0, resourceAdapter.isThumbnail);
			viewDialog.setChecked(1, !resourceAdapter.isThumbnail);
			
		} else if(DIALOG_SORT == dialog){
			if(sortDialog == null){
				sortDialog = new FileManagerDialog.Builder(this).setDialogTitle(R.string.sort_icon).setDialogItems(R.array.sort_mode, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Sorts the adapter's list in place and redraws. The order lasts only
						// until the next reload, which sorts by name again; sortMode itself only
						// marks the chosen item.
						switch (which) {
							case 0://文件名
								sortMode = SORT_MODE_NAME;
								Collections.sort(resourceAdapter.getData(),ResourceActivity.this.nameComparator);
								resourceAdapter.notifyDataSetChanged();
								break;
							case 1://大小
								sortMode = SORT_MODE_SIZE;
								Collections.sort(resourceAdapter.getData(),ResourceActivity.this.sizeComparator);
								resourceAdapter.notifyDataSetChanged();
								break;
							case 2://类型
								sortMode = SORT_MODE_TYPE;
								Collections.sort(resourceAdapter.getData(),ResourceActivity.this.typeComparator);
								resourceAdapter.notifyDataSetChanged();
								break;
							case 3://时间
								sortMode = SORT_MODE_TIME;
								Collections.sort(resourceAdapter.getData(),ResourceActivity.this.timeComparator);
								resourceAdapter.notifyDataSetChanged();
								break;
						}
					}
				}).create();
			}
			
			sortDialog.show();
			
			sortDialog.setChecked(0, (sortMode == SORT_MODE_NAME));
			sortDialog.setChecked(1, (sortMode == SORT_MODE_SIZE));
			sortDialog.setChecked(2, (sortMode == SORT_MODE_TYPE));
			sortDialog.setChecked(3, (sortMode == SORT_MODE_TIME));
		} else if(DIALOG_AD == dialog){
			if(adDialog == null){
				//去广告选项。
				final String[] adsOptions = 
				{
					this.getString(R.string.remove_ads_option1,AD_SPEND_AMOUNT),
					this.getString(R.string.remove_ads_option2,AD_ALWAY_SPEND_AMOUNT),
				};
				
				adDialog = new FileManagerDialog.Builder(this).setDialogTitle(R.string.app_name).setDialogItems(adsOptions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						String label = adsOptions[which];
						// Option 0 hides ads only until onDestroy sets showAd back to true. Option
						// 1 also stores the choice through saveDislayADs. Each takes effect only
						// if spendScore returns true.
						if(which == 0){
							if(ResourceActivity.this.spendScore(AD_SPEND_AMOUNT, label)){
								showAd = false;
								ResourceActivity.this.removeAd();
							}
						} else if(which == 1){
							if(ResourceActivity.this.spendScore(AD_ALWAY_SPEND_AMOUNT, label)){
								showAd = false;
								ResourceActivity.this.saveDislayADs(showAd);
								ResourceActivity.this.removeAd();
							}
						} 
					}
				}).create();
			}
			
			adDialog.show();
		}
	}

	/**
	 * 显示文件列表的一些操作。
	 */
	private void option(){
		new FileManagerDialog.Builder(this).setDialogTitle(R.string.app_name).setDialogItems(R.array.multi_file, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case 0:
						copyFile();
						break;
					case 1:
						cutFile();
						break;
					case 2:
						deleteFile();
						break;
				}
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appDataBundle = new Bundle();
		appDataBundle.putSerializable("current_file", currentFile);
		startSearch("", false, appDataBundle, false);
		return true;
	}
	
	/**
	 * 显示文件列表视图的模式Dialog。 缩略图，列表。
	 */
	private void showViewMode(){
		this.showFileManagerDialog(DIALOG_VIEW);
	}
	
	/**
	 * 显示文件列表的排序方式的Dialog。名字、大小、类型、时间。
	 */
	private void showSortMode(){
		this.showFileManagerDialog(DIALOG_SORT);
	}
	
	/**
	 * 复制，粘贴文件。
	 */
	private void pasteFile(){
		// Refused, with a copy or cut failure toast, when Clipboard.contain reports the current
		// directory itself. Example: cutting /sdcard/a and pasting while /sdcard/a is shown is
		// rejected here.
		if(!Clipboard.isEmpty()){
			if(Clipboard.isCopy() && !Clipboard.contain(currentFile)){
				copyPlaster(Clipboard.getClipboard());
			} else if(Clipboard.isCut() && !Clipboard.contain(currentFile)){
				cutPlaster(Clipboard.getClipboard());
			} else {
				if(Clipboard.isCopy()){
					ResourceUtils.toast(ResourceActivity.this, R.string.copy_file_unsuccess);
				} else if(Clipboard.isCut()){
					ResourceUtils.toast(ResourceActivity.this, R.string.cut_file_unsuccess);
				}
			}
		}
	}

	/**
	 * 创建新文件。
	 */
	private void createFile(){
		final EditText editText = new EditText(ResourceActivity.this);
		editText.setHint(R.string.file_name);
		new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.new_file).setDialogView(editText)
			.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FileManagerDialog resourceDialog = (FileManagerDialog)dialog;
				EditText edit_name = (EditText)resourceDialog.getView();
				final File newFilePath = new File(currentFile,edit_name.getText().toString().trim());
				
				if(!newFilePath.exists()){
					try {
						newFilePath.createNewFile();
						ResourceUtils.toast(ResourceActivity.this, R.string.create_file_success);
					} catch (IOException e) {
						showMessageDialog(R.string.app_name, R.string.create_file_unsuccess);
					}
				} else {
					new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.app_name).setDialogMessage(R.string.file_exites)
					.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// delete() and createNewFile() report failure through their return
								// values, which are not checked here; only an IOException shows
								// the failure dialog.
								newFilePath.delete();
								newFilePath.createNewFile();
								ResourceUtils.toast(ResourceActivity.this, R.string.create_file_success);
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
				
				ResourceActivity.this.showFileList();
				dialog.dismiss();
			}
			
		}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	/**
	 * 创建新文件夹。
	 */
	private void createDirectory(){
		final EditText editText = new EditText(ResourceActivity.this);
		editText.setHint(R.string.dir_name);
		new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.new_dir).setDialogView(editText)
			.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FileManagerDialog resourceDialog = (FileManagerDialog)dialog;
				EditText edit_name = (EditText)resourceDialog.getView();
				final File newFilePath = new File(currentFile,edit_name.getText().toString().trim());
				
				if(!newFilePath.exists()){
					if(!newFilePath.mkdir()){
						showMessageDialog(R.string.app_name, R.string.create_dir_unsuccess);
					} else {
						ResourceUtils.toast(ResourceActivity.this, R.string.create_dir_success);
					}
				} else {
					new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.app_name).setDialogMessage(R.string.file_exites)
					.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							newFilePath.delete();
							if(!newFilePath.mkdir()){
								showMessageDialog(R.string.app_name, R.string.create_dir_unsuccess);
							} else {
								ResourceUtils.toast(ResourceActivity.this, R.string.create_dir_success);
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
				
				ResourceActivity.this.showFileList();
				dialog.dismiss();
			}
			
		}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * 点击边上的返回按钮或者SD卡根目录下连续点击返回键。
	 */
	private void back(){
		boolean isExternal = SDCARD.getPath().equalsIgnoreCase(currentFile.getPath());
		boolean isRoot     = rootFile.getPath().equalsIgnoreCase(currentFile.getPath());
		
		//如果是程序入口目录，并且入口目录不是SD卡目录，则直接退出。
		if(isRoot && !SDCARD.getPath().equalsIgnoreCase(rootFile.getPath())){
			this.finish();
		}
		
		//如果堆栈不是空的，且不是复选(剪切，复制)，则为上一级目录。
		if(!stack.isEmpty() && !multiMode){
			FileData data = stack.pop();
			currentFile = data.file;
			file_path.setText(currentFile.getPath());
			// Restores the saved list object directly, without reading the disk again. The grid is
			// re-attached to the adapter, and the selection is set to one past the saved first
			// visible item.
			resourceAdapter.setData(data.file, data.data);
			resourceAdapter.notifyDataSetChanged();
			resourceGrid.setAdapter(resourceAdapter);
			resourceGrid.setSelection(data.position + 1);
		}
		
		// Example: at external storage with an empty stack, the first press arms canExites and
		// shows a toast; a second press within 3 seconds finishes the activity.
		if (canExites && stack.isEmpty()){
			finish();
		} else if(multiMode){
			//如果是复选(剪切，复制)，则关闭。
			ResourceUtils.toast(ResourceActivity.this, R.string.close_multi_select);
			Clipboard.clearClipboard();			//清空剪贴板。
			resourceAdapter.notifyDataSetChanged();
			multiMode = !multiMode;
			this.onMultiChange();
		} else if(currentFile.getParent() != null){
			if(isExternal){
				canExites = true;
				ResourceUtils.toast(ResourceActivity.this, R.string.click_again);
	
				// The handler is created on the UI thread, so the flag is cleared on that thread
				// after the 3000 ms delay.
				new Handler() {
					public void handleMessage(android.os.Message msg) {
						super.handleMessage(msg);
						canExites = false;
					};
				}.sendEmptyMessageDelayed(0, 3000);
			}
		} else {
			new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.app_name).setDialogMessage(R.string.exit_message)
			.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ResourceActivity.this.finish();
					dialog.dismiss();
				}
				
			}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			}).show();
		}
	}
	
	/**
	 * 显示当前目录的文件列表。
	 */
	private void showFileList(){
		// The path label changes at once. If the directory is missing or listFiles() returns null,
		// no load starts and the grid keeps the previous listing.
		file_path.setText(currentFile.getPath());
		
		if(currentFile.exists() && currentFile.listFiles() != null){
			new LoadFileTask().execute();
		}
	}
	
	/**
	 * 粘贴复制文件。
	 * @param object
	 */
	private void copyPlaster(List<Object> object){
		
		// The clipboard may hold File and SmbFile entries; the task sorts them out by type.
		new CopyAsyncTask().execute(object.toArray());
	}
	
	/**
	 * 粘贴剪切文件。
	 * @param object
	 */
	private void cutPlaster(List<Object> object){
		new CutAsyncTask().execute(object.toArray());
	}
	
	/**
	 * 复制文件。
	 * @param sourceFile	需要复制的文件。
	 * @param destDir		存放的文件夹路径。
	 * @param show			是否显示复制进度。
	 * 
	 * @return 是否复制成功。
	 */
	private boolean copyFile(File sourceFile, File destDir, boolean show){
		boolean success = false;
		try {
			if(show){
				Message msg = new Message();
				msg.what = R.string.username;
				msg.obj = sourceFile;
				mHandler.sendMessage(msg);
			}
			
			final BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(sourceFile));
			final String destFile = destDir + "/" + this.getNewFile(sourceFile, destDir);
			final BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(destFile));
			
			final byte[] bytes = new byte[128];
			int num;
			while((num = bufferedInput.read(bytes, 0, 128)) > 0 && !cancelProcess){
				bufferedOutput.write(bytes, 0, num);
			}
			
			bufferedOutput.flush();
			bufferedOutput.close();
            bufferedInput.close();
            
            if(cancelProcess){
            	File file = new File(destFile);
	            if(file.exists()){
	            	file.delete();
	            }
            } else {
            	success = true;
            }
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return success;
	}
	
	/**
	 * 复制文件。
	 * @param sourceFile	需要复制的共享文件。
	 * @param destDir		存放的文件夹路径。
	 * @param show			是否显示复制进度。
	 * 
	 * @return 是否复制成功。
	 */
	private boolean copyFile(SmbFile sourceFile, File destDir, boolean show){
		boolean success = false;
		try {
			if(show){
				Message msg = new Message();
				msg.what = R.string.username;
				msg.obj = sourceFile;
				mHandler.sendMessage(msg);
			}
			
			final BufferedInputStream bufferedInput = new BufferedInputStream(sourceFile.getInputStream());
			final String destFile = destDir + "/" + this.getNewFile(sourceFile, destDir);
			final BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(destFile));
			
			final byte[] bytes = new byte[128];
			int num;
			while((num = bufferedInput.read(bytes, 0, 128)) > 0 && !cancelProcess){
				bufferedOutput.write(bytes, 0, num);
			}
			
			bufferedOutput.flush();
			bufferedOutput.close();
            bufferedInput.close();
            
            if(cancelProcess){
            	File file = new File(destFile);
	            if(file.exists()){
	            	file.delete();
	            }
            } else {
            	success = true;
            }
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return success;
	}
	
	/**
	 * 复制文件夹。
	 * @param sourceFile	需要复制的文件夹。
	 * @param destDir		存放的文件夹路径。
	 * 
	 * @return 是否可以粘贴。
	 */
	private boolean copyFolder(File sourceFile, File destDir){
		boolean success = false;
		if(!cancelProcess && !this.currentFile.getPath().equals(sourceFile.getPath())){
			final File fileNewDir = new File(destDir,this.getNewFile(sourceFile, destDir));
			
			if(!fileNewDir.exists()){
				fileNewDir.mkdirs();
			}
			
			final File[] files = sourceFile.listFiles();
			
			for (File file : files) {
				if(file.isDirectory()){
					this.copyFolder(file, fileNewDir);
				} else {
					this.copyFile(file, fileNewDir, true);
				}
			}
			success = true;
		}
		return success;
	}
	
	/**
	 * 复制文件夹。
	 * @param sourceFile	需要复制的共享文件夹。
	 * @param destDir		存放的文件夹路径。
	 * 
	 * @return 是否可以粘贴。
	 */
	private boolean copyFolder(SmbFile sourceFile, File destDir){
		boolean success = false;
		if(!cancelProcess){
			final File fileNewDir = new File(destDir,this.getNewFile(sourceFile, destDir));
			
			if(!fileNewDir.exists()){
				fileNewDir.mkdirs();
			}
			
			try {
				final SmbFile[] files = sourceFile.listFiles();
				for (SmbFile file : files) {
					if(file.isDirectory()){
						this.copyFolder(file, fileNewDir);
					} else {
						this.copyFile(file, fileNewDir, true);
					}
				}
				success = true;
			} catch (SmbException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * 移动文件。
	 * @param sourceFile	需要移动的文件。
	 * @param destDir		存放的文件夹路径。
	 */
	private boolean cutFile(File sourceFile, File destDir){
		boolean success = false;
		if(!cancelProcess){
			Message msg = new Message();
			msg.what = R.string.password;
			msg.obj = sourceFile;
			mHandler.sendMessage(msg);
			if(this.copyFile(sourceFile, destDir, false)){
				//删除文件。
				sourceFile.delete();
				success = true;
			};
		}
		return success;
	}
	
	/**
	 * 移动文件。
	 * @param sourceFile	需要移动的共享文件。
	 * @param destDir		存放的文件夹路径。
	 */
	private boolean cutFile(SmbFile sourceFile, File destDir){
		boolean success = false;
		if(!cancelProcess){
			Message msg = new Message();
			msg.what = R.string.password;
			msg.obj = sourceFile;
			mHandler.sendMessage(msg);
			if(this.copyFile(sourceFile, destDir, false)){
				try {
					//删除文件。
					sourceFile.delete();
					success = true;
				} catch (SmbException e) {
					e.printStackTrace();
				}
			};
		}
		return success;
	}

	/**
	 * 移动文件夹。
	 * @param sourceFile	需要移动的文件夹。
	 * @param destDir		存放的文件夹路径。
	 * 
	 * @return 是否可以粘贴。
	 */
	private boolean cutFolder(File sourceFile, File destDir){
		boolean success = false;
		// A folder is not moved into itself or one of its own folders. Example: source /sdcard/a
		// with current /sdcard/a/b is refused, while current /sdcard/ab is not.
		if(!cancelProcess && !(this.currentFile.getPath() + "/").startsWith(sourceFile.getPath() + "/")){
			final File fileNewDir = new File(destDir,this.getNewFile(sourceFile, destDir));
			
			if(!fileNewDir.exists()){
				fileNewDir.mkdirs();
			}
			
			// Uses the non-short-circuit &=, so every child is still tried after a failure. The
			// folder itself is removed only when every child moved.
			boolean haveAllDeleted = true;
			
			final File[] files = sourceFile.listFiles();
			
			for (File file : files) {
				if(file.isDirectory()){
					haveAllDeleted &= this.cutFolder(file, fileNewDir);
				} else {
					haveAllDeleted &= this.cutFile(file, fileNewDir);
				}
			}
			
			if(haveAllDeleted){
				sourceFile.delete();
			}
			
			// Reports true once the walk ran, even if the emptied folder could not be deleted.
			success = true;
		}
		return success;
	}
	
	/**
	 * 移动文件夹。
	 * @param sourceFile	需要移动的共享文件夹。
	 * @param destDir		存放的文件夹路径。
	 * 
	 * @return 是否可以粘贴。
	 */
	private boolean cutFolder(SmbFile sourceFile, File destDir){
		boolean success = false;
		if(!cancelProcess){
			File fileNewDir = new File(destDir,this.getNewFile(sourceFile, destDir));
			
			if(!fileNewDir.exists()){
				fileNewDir.mkdirs();
			}
			
			boolean haveAllDeleted = true;
			try {
				final SmbFile[] files = sourceFile.listFiles();
				for (SmbFile file : files) {
					if(file.isDirectory()){
						haveAllDeleted &= this.cutFolder(file, fileNewDir);
					} else {
						haveAllDeleted &= this.cutFile(file, fileNewDir);
					}
				}
				
				if(haveAllDeleted){
					sourceFile.delete();
				}
				success = true;
			} catch (SmbException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * 异步删除操作
	 * @param dir
	 */
	private void deleteDir(File[] dir){
		new DeleteAsyncTask().execute(dir);
	}
	
	/**
	 * 删除文件夹和文件夹里的文件
	 * @param dir 需要删除的文件夹
	 */
	private boolean delFileDir(File dir){
		boolean success = false;
		if(!cancelProcess){
			if(dir == null || !dir.exists()){
				return false;
			}
			File file = null;
			File[] files = dir.listFiles();
			if(files != null){
				for(int i = 0; i < files.length; ++i) {
					file = files[i];
					if(file.isDirectory()){
						delFileDir(file);
					} else if(file.isFile()){
						if(cancelProcess){
							return success;
						}
						Message msg = new Message();
						msg.what = R.string.document;
						msg.obj = file;
						mHandler.sendMessage(msg);
						file.delete();
					}
				}
			}
			dir.delete();
			success = true;
		}
		return success;
	}
	
	/**
	 * 根据文件和文件放置的目录。判断文件名。
	 * @param sourceFile 源文件
	 * @param destDir 源文件放置的目录
	 * 
	 * @return 复制文件的新文件名。
	 */
	private String getNewFile(File sourceFile, File destDir) {
		String source = sourceFile.getPath();
		String sourceName = source.substring(source.lastIndexOf("/") + 1);
		String newFileName = sourceName;
		
		int copyIndex = 1;
		File newFile = null;
		while ((newFile = new File(destDir + "/" + newFileName)) != null && newFile.exists()) {
			if(copyIndex > 1){
				newFileName = this.getResources().getString(R.string.copy) + " (" + copyIndex + ") " + sourceName;
			} else {
				newFileName = this.getResources().getString(R.string.copy) + " " + sourceName;
			}
			
			copyIndex++;
		}

		return newFileName;
	}
	
	/**
	 * 根据文件和文件放置的目录。判断文件名。
	 * @param sourceFile 源文件
	 * @param destDir 源文件放置的目录
	 * 
	 * @return 复制文件的新文件名。
	 */
	private String getNewFile(SmbFile sourceFile, File destDir) {
		SmbFileWrapper wrapper = new SmbFileWrapper(this,sourceFile);
		String sourceName = wrapper.getName();
		String newFileName = sourceName;
		
		int copyIndex = 1;
		File newFile = null;
		while ((newFile = new File(destDir + "/" + newFileName)) != null && newFile.exists()) {
			if(copyIndex > 1){
				newFileName = this.getResources().getString(R.string.copy) + " (" + copyIndex + ") " + sourceName;
			} else {
				newFileName = this.getResources().getString(R.string.copy) + " " + sourceName;
			}
			
			copyIndex++;
		}

		return newFileName;
	}
	
	/**
	 * 设置壁纸。
	 * @param file
	 */
	private void setWallpaper(FileWrapper file){
		String extendsName = file.getPostfix();

		if(extendsName != null){
			extendsName = extendsName.toLowerCase();
			
			if(extendsName.equals("gif") || extendsName.equals("png") || extendsName.equals("jpg") || extendsName.equals("bmp")){
				new SetWallpaperAsyncTask().execute(file.getFile());
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.back();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public void onClick(View v) {
		if(v == btn_home){
			ResourceUtils.toast(this,R.string.home);
			currentFile = SDCARD;
			// execute() runs onPreExecute at once on this thread, so any snapshot pushed there is
			// removed by the clear below, and home starts with no back history.
			showFileList();
			
			if(stack != null && !stack.isEmpty()){
				stack.clear();
			}
		} else if(v == btn_back){
			if(multiMode){
				ResourceUtils.toast(this,R.string.cut);
				cutFile();
			} else {
				ResourceUtils.toast(this,R.string.back);
				back();
			}
		} else if(v == btn_multi){
			startMulti();
		} else if(v == btn_search){
			if(multiMode){
				ResourceUtils.toast(this,R.string.delete);
				this.deleteFile();
			} else {
				onSearchRequested();
			}
		} else if(v == btn_paste){
			if(multiMode){
				ResourceUtils.toast(this,R.string.copy);
				copyFile();
			} else {
				ResourceUtils.toast(this,R.string.paste);
				pasteFile();
			}
		}
	}

	/**
	 * On confirmation it leaves multi-select, then copies the clipboard into a File array sized
	 * from Clipboard.size() and deletes it in DeleteAsyncTask.
	 */
	private void deleteFile() {
			new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.delete_title).setDialogMessage(R.string.delete_message)
			.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
							if(multiMode){
								multiMode = !multiMode;
								onMultiChange();
							}
							
							File[] files = new File[Clipboard.size()];
							
							//删除剪贴板中的文件。
							ResourceActivity.this.deleteDir(Clipboard.getClipboard().toArray(files));
				}
				
			}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			}).show();
	}

	/**
	 * Only marks the clipboard as a move and leaves multi-select; nothing moves until paste.
	 */
	private void cutFile() {
		Clipboard.setType(Clipboard.TYPE_CUT);
		
		if(multiMode){
			multiMode = !multiMode;
			this.onMultiChange();
		}
		reQuery = true;
		resourceAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Marks the clipboard as a copy and leaves multi-select; data is copied only on paste.
	 */
	private void copyFile() {
		Clipboard.setType(Clipboard.TYPE_COPY);
		
		if(multiMode){
			multiMode = !multiMode;
			this.onMultiChange();
		}
		resourceAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes a remove-ads choice made only for this session; the stored choice is kept
		// separately.
		showAd = true;
	}
	
	/**
	 * 改变底部按钮模式。
	 */
	private void onMultiChange(){
		if(multiMode){
			btn_paste.setCompoundDrawablesWithIntrinsicBounds(0 , R.drawable.icon_copy, 0 , 0);
			btn_back.setCompoundDrawablesWithIntrinsicBounds(0 , R.drawable.icon_cut, 0 , 0);
			btn_search.setCompoundDrawablesWithIntrinsicBounds(0 , R.drawable.icon_delete, 0 , 0);
			
			btn_paste.setText(R.string.copy);
			btn_back.setText(R.string.cut);
			btn_search.setText(R.string.delete);
			btn_multi.setText(R.string.cancel);
		} else {
			btn_paste.setCompoundDrawablesWithIntrinsicBounds(0 , R.drawable.icon_paste, 0 , 0);
			btn_back.setCompoundDrawablesWithIntrinsicBounds(0 , R.drawable.icon_back, 0 , 0);
			btn_search.setCompoundDrawablesWithIntrinsicBounds(0 , R.drawable.icon_search, 0 , 0);
			
			btn_paste.setText(R.string.paste);
			btn_back.setText(R.string.back);
			btn_search.setText(R.string.search);
			btn_multi.setText(R.string.multi);
		}
	}
	
	/**
	 * 对显示的文件列表适配的数据源。
	 */
	private final class ResourceGridAdapter extends BaseAdapter{
		boolean 				isThumbnail 	= false;		//是否返回缩略图
		int						folderLayoutId;					//文件夹布局对象
		int						fileLayoutId;					//文件布局对象
		LayoutInflater 			layoutInflater;				//布局生成器
		/**
		 * Replaced by reference in setData and returned by reference in getData, so sorting
		 * getData() reorders the grid directly.
		 */
		List<FileWrapper> 		fileList;						//显示的数据列表
		File 					file;						//当前显示的目录
		
		/**
		 * 构造方法。
		 * @param context			上下文对象
		 * @param folderLayoutId	文件夹布局对象
		 * @param fileLayoutId		文件布局对象
		 * @param file				当前显示的目录
		 */
		public ResourceGridAdapter(Context context, int folderLayoutId, int fileLayoutId, File file) {
			this.folderLayoutId = folderLayoutId;
			this.fileLayoutId 	= fileLayoutId;
			this.layoutInflater = LayoutInflater.from(context);
			this.fileList 		= new ArrayList<FileWrapper>(0);
			this.file			= file;
		}
		
		/**
		 * 取列表中的数据。
		 * @param position		索引号
		 * @return				列表数值
		 */
		public FileWrapper get(int position){
			return this.fileList.get(position);
		}
		
		/**
		 * 设置文件列表的数据源。
		 * @param file		当前显示的目录
		 * @param fileList	数据列表
		 */
		public void setData(File file, List<FileWrapper> fileList){
			this.file 		= file;
			this.fileList 	= fileList;
		}
		
		/**
		 * 取数据显示列表。
		 * @return	数据源列表。
		 */
		public List<FileWrapper> getData(){
			return this.fileList;
		}
		
		/**
		 * 返回当前文件。
		 * @return 当前显示的目录
		 */
		public File getFile(){
			return this.file;
		}
		
		/**
		 * 设置是否显示缩略图。
		 * @param isThumbnail
		 */
		public void setThumbnail(boolean isThumbnail){
			this.isThumbnail = isThumbnail;
		}
		
		/**
		 * 设置文件布局对象和文件夹布局对象。
		 * @param folderLayoutId
		 * @param fileLayoutId
		 */
		public void setLayout(int folderLayoutId, int fileLayoutId){
			this.folderLayoutId = folderLayoutId;
			this.fileLayoutId 	= fileLayoutId;
		}
		
		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return fileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view 		 = null;
			FileWrapper file = fileList.get(position);
			
			if(file.isDirectory()){
				view = layoutInflater.inflate(folderLayoutId, null);
				CheckImageView folder_icon = (CheckImageView)view.findViewById(R.id.folder_icon);
				TextView folder_name  = (TextView)view.findViewById(R.id.folder_name);
				folder_name.setText(file.getName());
				if(Clipboard.contain(file.getFile()) && multiMode){
					folder_name.setTextColor(Color.parseColor(getString(R.string.green_text)));
					folder_icon.setChecked(true);
				} else {
					folder_name.setTextColor(Color.BLACK);
					folder_icon.setChecked(false);
				}
				folder_icon.setMultiMode(multiMode);
			} else {
				view = layoutInflater.inflate(fileLayoutId, null);

				CheckImageView file_icon = (CheckImageView)view.findViewById(R.id.file_icon);
				TextView file_name = (TextView)view.findViewById(R.id.file_name);
				TextView file_type = (TextView)view.findViewById(R.id.file_type);
				TextView file_size = (TextView)view.findViewById(R.id.file_size);
				
				if(Clipboard.contain(file.getFile()) && multiMode){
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
				file_icon.setMultiMode(multiMode);
				
				// Every branch calls getFileIcon with the same flag. Thumbnails appear when
				// LoadImageVideoTask has stored a generated icon on the same wrapper with
				// setFileIcon.
				if(isThumbnail){
					if(file.isImage()){
						file_icon.setImageDrawable(file.getFileIcon(isThumbnail));
					} else if(file.isVideo()){
						file_icon.setImageDrawable(file.getFileIcon(isThumbnail));
					} else {
						file_icon.setImageDrawable(file.getFileIcon(isThumbnail));
					}
				} else {
					file_icon.setImageDrawable(file.getFileIcon(isThumbnail));
				}
				
				file_type.setText(file.getFileType());
			};
			return view;
		}
	}
	
	/**
	 * 加载文件数据列表。
	 */
	private class LoadFileTask extends AsyncTask<Void, Void, List<FileWrapper>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(R.string.home);
			
			FileData data = new FileData(resourceAdapter.getFile(), resourceAdapter.getData(), position);
			if (!stack.isEmpty()) {
				FileData top = stack.peek();
				if (currentFile.getPath().equals(top.file.getPath())) {
					stack.pop();
				}
			}
			// Example: showing /sdcard with 10 entries and opening /sdcard/DCIM pushes (/sdcard,
			// those 10 entries, scroll position). A directory shown with no entries is never
			// pushed, so back() skips it.
			if (data.data != null && !data.data.isEmpty() && !data.file.getPath().equals(currentFile.getPath())){
				stack.push(data);
				resourceGrid.setSelection(0);
			}
		}
		
		@Override
		protected List<FileWrapper> doInBackground(Void... params) {
			// Returns null when the directory is missing; hidden entries are kept only when
			// showHideFile is set.
			if(currentFile != null && currentFile.exists() && currentFile.isDirectory()){
				List<FileWrapper> list = new ArrayList<FileWrapper>();
				File[] files = currentFile.listFiles();
				for (File file : files) {
					FileWrapper wrapper = new FileWrapper(ResourceActivity.this,file);
					if(wrapper.isVisibility() ||  showHideFile){
						list.add(wrapper);
					}
				}
				return list;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List<FileWrapper> result) {
			super.onPostExecute(result);
			
			if(result != null){
				// Always name order, whatever sortMode says.
				Collections.sort(result, nameComparator);
				
				resourceAdapter.setData(currentFile, result);
				resourceAdapter.notifyDataSetChanged();
			}
			
			Dialog dialog = getProgressDialog(R.string.home);
			if(dialog != null && dialog.isShowing()){
				dismissDialog(R.string.home);
			}
			
			// Thumbnails load only after the new list is in the adapter, since LoadImageVideoTask
			// copies the adapter's list when it is built.
			if(resourceAdapter.isThumbnail){
				new LoadImageVideoTask().execute();
			}
		}
	}
	
	/**
	 * 加载文件缩略图列表。
	 */
	private class LoadImageVideoTask extends AsyncTask<Void, Void, Void>{
		// Taken on the UI thread, so a sort or a new listing there leaves this walk alone.
		private final List<FileWrapper> files = new ArrayList<FileWrapper>(resourceAdapter.fileList);
		
		@Override
		protected Void doInBackground(Void... params) {
			if(resourceAdapter.isThumbnail){
				for (FileWrapper file : files) {
					if(file.isImage()){
						// The first decode reads only the bounds, and computeSampleSize turns them
						// into inSampleSize for the second, scaled decode.
						BitmapFactory.Options options = new BitmapFactory.Options();
				        options.inJustDecodeBounds = true;
				        BitmapFactory.decodeFile(file.getPath(), options);
				        options.inSampleSize = computeSampleSize(options, -1, 32400);
				        options.inJustDecodeBounds = false;
						Bitmap source = null;
						try{
							source = BitmapFactory.decodeFile(file.getPath(), options);
						} catch(OutOfMemoryError error){
							error.printStackTrace();
						}
						
						if(source != null){
							Bitmap bitmap = ResourceUtils.resetImage(source, null, 130, 48);
							source.recycle();
							file.setFileIcon(new BitmapDrawable(bitmap));
						} else {
							file.setFileIcon(getResources().getDrawable(R.drawable.image_default_48x48));
						}
						// The grid redraws after each image or video through onProgressUpdate, so
						// thumbnails appear one by one.
						publishProgress();
					} else if(file.isVideo()){
						Bitmap source = ResourceUtils.createVideoThumbnail(file.getPath());
						if(source != null){
							// The decoded resource is passed to resetImage together with the video
							// frame.
							Bitmap playBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gallery_video_overlay);
							Bitmap bitmap = ResourceUtils.resetImage(source,playBitmap, 130, 48);
							source.recycle();
							file.setFileIcon(new BitmapDrawable(bitmap));
						} else {
							file.setFileIcon(getResources().getDrawable(R.drawable.ic_missing_thumbnail_video));
						}
						publishProgress();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			resourceAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Snapshot of one directory's listing and first visible position, kept on the back stack.
	 */
	private static final class FileData{
		public File file;
		public List<FileWrapper> data;
		public int position;
		
		public FileData(File file, List<FileWrapper> data, int position) {
			this.file 	 = file;
			this.data 	 = data;
			this.position= position;
		}
	}
	
	/**
	 * 把剪贴板中的文件复制到当前目录。
	 */
	public class CopyAsyncTask extends AsyncTask<Object, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(R.string.username);
			getProgressDialog(R.string.username).setOnCancelListener(onCancelListener);
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			// With |=, the task succeeds when any one source succeeds. Example: three sources with
			// one copied gives the success toast and a reload.
			boolean success = false;
			if(params != null && params.length > 0){
				for (Object source : params) {
					if(source instanceof SmbFile){
						SmbFile sourceSmbFile = (SmbFile)source;
						
						try {
							if(sourceSmbFile.isDirectory()){
								success |= ResourceActivity.this.copyFolder(sourceSmbFile, currentFile);
							} else if(sourceSmbFile.isFile()){
								success |= ResourceActivity.this.copyFile(sourceSmbFile, currentFile, true);
							}
						} catch (SmbException e) {
							e.printStackTrace();
						}
					} else if(source instanceof File){
						File sourceFile = (File)source;
						
						if(sourceFile.isDirectory()){
							success |= ResourceActivity.this.copyFolder(sourceFile,currentFile);
						} else if(sourceFile.isFile()){
							success |= ResourceActivity.this.copyFile(sourceFile,currentFile,true);
						}
					}
				}
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result){
				showFileList();							//重新显示列表。
				ResourceUtils.toast(ResourceActivity.this, R.string.copy_file_success);
			} else {
				ResourceUtils.toast(ResourceActivity.this, R.string.copy_file_unsuccess);
			}
			
			// Cleared after every run so a cancel does not stop the next operation.
			cancelProcess = false;
			
			Dialog dialog = getProgressDialog(R.string.username);
			if(dialog != null && dialog.isShowing()){
				dismissDialog(R.string.username);
			}
		}
	}
	
	/**
	 * 把剪贴板中的文件移动到当前目录。
	 */
	public class CutAsyncTask extends AsyncTask<Object, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(R.string.password);
			getProgressDialog(R.string.password).setOnCancelListener(onCancelListener);
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean success = false;
			if(params != null && params.length > 0){
				for (Object source : params) {
					if(source instanceof SmbFile){
						SmbFile sourceSmbFile = (SmbFile)source;
						
						try {
							if(sourceSmbFile.isDirectory()){
								success |= ResourceActivity.this.cutFolder(sourceSmbFile, currentFile);
							} else {
								success |= ResourceActivity.this.cutFile(sourceSmbFile, currentFile);
							}
						} catch (SmbException e) {
							e.printStackTrace();
						}
					} else if(source instanceof File) {
						File sourceFile = (File)source;
						
						if(sourceFile.isDirectory()){
							success |= ResourceActivity.this.cutFolder(sourceFile, currentFile);
						} else {
							success |= ResourceActivity.this.cutFile(sourceFile, currentFile);
						}
					}
				}
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result){
				showFileList();								//重新显示列表
				ResourceUtils.toast(ResourceActivity.this, R.string.cut_file_success);
			} else {
				ResourceUtils.toast(ResourceActivity.this, R.string.cut_file_unsuccess);
			}
			
			cancelProcess = false;
			
			Dialog dialog = getProgressDialog(R.string.password);
			if(dialog != null && dialog.isShowing()){
				dismissDialog(R.string.password);
			}
		}
	}
	
	/**
	 * 设置墙纸。
	 */
	public class SetWallpaperAsyncTask extends AsyncTask<File, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(R.string.cancel);
		}
		
		@Override
		protected Boolean doInBackground(File... params) {
			if(params != null && params.length > 0){
				File source = params[0];
				try {
					FileInputStream input = new FileInputStream(source);
					try {
						setWallpaper(input);
					} finally {
						input.close();
					}
					
					return true;
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result){
				ResourceUtils.toast(ResourceActivity.this, R.string.set_wallpaper_successfully);
			} else {
				ResourceUtils.toast(ResourceActivity.this, R.string.set_wallpaper_unsuccessfully);
			}
			
			Dialog dialog = getProgressDialog(R.string.cancel);
			if(dialog != null && dialog.isShowing()){
				dismissDialog(R.string.cancel);
			}
		}
	}
	
	/**
	 * 删除文件。
	 *
	 */
	public class DeleteAsyncTask extends AsyncTask<File, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(R.string.document);
			getProgressDialog(R.string.document).setOnCancelListener(onCancelListener);
		}
		
		@Override
		protected Boolean doInBackground(File... params) {
			boolean success = false;
			if(params != null && params.length > 0){
				for (File source : params) {
					success |= ResourceActivity.this.delFileDir(source);
				}
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result){
				showFileList();											//重新显示文件列表。
				ResourceUtils.toast(ResourceActivity.this, R.string.delete_success);
			} else {
				ResourceUtils.toast(ResourceActivity.this, R.string.delete_unsuccess);
			}
			
			cancelProcess = false;
			
			Dialog dialog = getProgressDialog(R.string.document);
			if(dialog != null && dialog.isShowing()){
				dismissDialog(R.string.document);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//停止滑动
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			position = resourceGrid.getFirstVisiblePosition();
	    }
	}
	
	/**
	 * In multi-select, an empty clipboard just consumes the long press, while a selection opens
	 * the batch menu and returns false. Otherwise a menu opens by entry type. Items 0 to 5 are
	 * always copy, cut, paste, rename, delete and open; later items depend on the type.
	 */
	private AdapterView.OnItemLongClickListener resourceLongClickListener = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			boolean success = false;
			
			if(multiMode){
				if(Clipboard.isEmpty()){
					success = true;
				} else {
					option();
				}
			} else {
				final FileWrapper wrapper = resourceAdapter.get(position);
				
				final View view = v;
				final String name = wrapper.getName();
				
				//在文件夹列表的长按操作。
				if(wrapper.isDirectory()){
					final ImageView image = (ImageView)view.findViewById(R.id.folder_icon);
					
					new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(name).setDialogItems(R.array.folder_operator, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							switch (which) {
								case 0: {
									// Copy and cut first clear the clipboard, so the long-press
									// menu works on this single entry. The icon alpha 255 or 105
									// marks it as copied or cut.
									image.setAlpha(255);
									Clipboard.clearClipboard();
									Clipboard.addCopyClipboard(wrapper.getFile());
									break;
								}
								case 1: {
									reQuery = true;
									Clipboard.clearClipboard();
									image.setAlpha(105);
									Clipboard.addCutClipboard(wrapper.getFile());
									break;
								}
								case 2:
									pasteFile();
									break;
								case 3:{
									final EditText editText = new EditText(ResourceActivity.this);
									editText.setText(name);
									new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.app_name).setDialogView(editText)
										.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d, int which) {
												FileManagerDialog resourceDialog = (FileManagerDialog)d;
												EditText edit_name = (EditText)resourceDialog.getView();
												// The new name is the raw, untrimmed text joined to
												// the parent path; the rename result is not checked
												// before the reload.
												final File newFilePath = new File(wrapper.getParentPath() + "/" + edit_name.getText());
												wrapper.renameTo(newFilePath);
												showFileList();
												d.dismiss();
											}
											
									}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
									break;
								}
								case 4: {
									new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.delete_title).setDialogMessage(R.string.delete_message)
										.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Folders are deleted recursively through
											// DeleteAsyncTask, while the file menus call
											// wrapper.delete() and reload at once.
											deleteDir(new File[]{ wrapper.getFile()});
										}
									}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
									break;
								}
								case 5:
									if(wrapper.isDirectory()){
										currentFile = wrapper.getFile();
										showFileList();
									} else {
										ResourceUtils.openFile(ResourceActivity.this, wrapper.getFile());
									}
									break;
								case 6:
									createShortCut(wrapper);
									break;
								case 7:
									showFolderInfo(wrapper);
									break;
							}
							d.dismiss();
						}
					}).show();
				} else if(wrapper.isImage()){//在图片列表的长按操作。
					final ImageView image = (ImageView)view.findViewById(R.id.file_icon);
					
					new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(name).setDialogItems(R.array.image_file_operator, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							switch (which) {
								case 0: {
									image.setAlpha(255);
									Clipboard.clearClipboard();
									Clipboard.addCopyClipboard(wrapper.getFile());
									break;
								}
								case 1: {
									reQuery = true;
									image.setAlpha(105);
									Clipboard.clearClipboard();
									Clipboard.addCutClipboard(wrapper.getFile());
									break;
								}
								case 2:
									pasteFile();
									break;
								case 3:{
									final EditText editText = new EditText(ResourceActivity.this);
									editText.setText(name);
									new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.app_name).setDialogView(editText)
										.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d, int which) {
												FileManagerDialog resourceDialog = (FileManagerDialog)d;
												EditText edit_name = (EditText)resourceDialog.getView();
												final File newFilePath = new File(wrapper.getParentPath() + "/" + edit_name.getText());
												wrapper.renameTo(newFilePath);
												showFileList();
												d.dismiss();
											}
											
									}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
									break;
								}
								case 4: {
									new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.delete_title).setDialogMessage(R.string.delete_message)
										.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											wrapper.delete();
											showFileList();
											dialog.dismiss();
										}
									}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
									break;
								}
								case 5:
									if(wrapper.isDirectory()){
										currentFile = wrapper.getFile();
										showFileList();
									} else {
										ResourceUtils.openFile(ResourceActivity.this, wrapper.getFile());
									}
									break;
								case 6:
									setWallpaper(wrapper);
									break;
								case 7:
									shareFile(wrapper.getFile());
									break;
								case 8:
									createShortCut(wrapper);
									break;
							}
							d.dismiss();
						}
					}).show();
				} else if(wrapper.isTXT()){//在TXT文档列表的长按操作。
					final ImageView image = (ImageView)view.findViewById(R.id.file_icon);
					
					new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(name).setDialogItems(R.array.txt_operator, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							switch (which) {
								case 0: {
									image.setAlpha(255);
									Clipboard.clearClipboard();
									Clipboard.addCopyClipboard(wrapper.getFile());
									break;
								}
								case 1: {
									reQuery = true;
									image.setAlpha(105);
									Clipboard.clearClipboard();
									Clipboard.addCutClipboard(wrapper.getFile());
									break;
								}
								case 2:
									pasteFile();
									break;
								case 3:{
									final EditText editText = new EditText(ResourceActivity.this);
									editText.setText(name);
									new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.app_name).setDialogView(editText)
										.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d, int which) {
												FileManagerDialog resourceDialog = (FileManagerDialog)d;
												EditText edit_name = (EditText)resourceDialog.getView();
												final File newFilePath = new File(wrapper.getParentPath() + "/" + edit_name.getText());
												wrapper.renameTo(newFilePath);
												showFileList();
												d.dismiss();
											}
											
									}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
									break;
								}
								case 4: {
									new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.delete_title).setDialogMessage(R.string.delete_message)
										.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											wrapper.delete();
											showFileList();
											dialog.dismiss();
										}
									}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
									break;
								}
								case 5:
									if(wrapper.isDirectory()){
										currentFile = wrapper.getFile();
										showFileList();
									} else {
										ResourceUtils.openFile(ResourceActivity.this, wrapper.getFile());
									}
									break;
								case 6:
									// Plain text entries get an extra edit item that opens the
									// file through ResourceUtils.editFile.
									if(!wrapper.isDirectory()){
										ResourceUtils.editFile(ResourceActivity.this, wrapper.getFile());
									}
									break;
								case 7:
									shareFile(wrapper.getFile());
									break;
								case 8:
									createShortCut(wrapper);
									break;
							}
							d.dismiss();
						}
					}).show();
				} else {//在其他文件列表的长按操作。
					final ImageView image = (ImageView)view.findViewById(R.id.file_icon);
					
					new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(name).setDialogItems(R.array.other_file_operator, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							switch (which) {
								case 0: {
									image.setAlpha(255);
									Clipboard.clearClipboard();
									Clipboard.addCopyClipboard(wrapper.getFile());
									break;
								}
								case 1: {
									reQuery = true;
									image.setAlpha(105);
									Clipboard.clearClipboard();
									Clipboard.addCutClipboard(wrapper.getFile());
									break;
								}
								case 2:
									pasteFile();
									break;
								case 3:{
									final EditText editText = new EditText(ResourceActivity.this);
									editText.setText(name);
									new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.app_name).setDialogView(editText)
										.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d, int which) {
												FileManagerDialog resourceDialog = (FileManagerDialog)d;
												EditText edit_name = (EditText)resourceDialog.getView();
												final File newFilePath = new File(wrapper.getParentPath() + "/" + edit_name.getText());
												wrapper.renameTo(newFilePath);
												showFileList();
												d.dismiss();
											}
											
									}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
									break;
								}
								case 4: {
									new FileManagerDialog.Builder(ResourceActivity.this).setDialogTitle(R.string.delete_title).setDialogMessage(R.string.delete_message)
										.setButton1(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											wrapper.delete();
											showFileList();
											dialog.dismiss();
										}
									}).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
									break;
								}
								case 5:
									if(wrapper.isDirectory()){
										currentFile = wrapper.getFile();
										showFileList();
									} else {
										ResourceUtils.openFile(ResourceActivity.this, wrapper.getFile());
									}
									break;
								case 6:
									shareFile(wrapper.getFile());
									break;
								case 7:
									createShortCut(wrapper);
									break;
							}
							d.dismiss();
						}
					}).show();
				}
				success = true;
					
			}
			return success;
		}
	};
	
	/**
	 * In multi-select a tap toggles the entry in the clipboard and redraws. Otherwise a directory
	 * is opened through showFileList and a file is handed to ResourceUtils.openFile.
	 */
	private AdapterView.OnItemClickListener resourceGridClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			
			FileWrapper wrapper = resourceAdapter.get(position);
			
			if(multiMode){
				File file = wrapper.getFile();
				
				if(Clipboard.contain(file)){
					Clipboard.remove(file);
				} else {
					Clipboard.addClipboard(file);
				}
				
				resourceAdapter.notifyDataSetChanged();
			} else {
				if(wrapper.isDirectory()){
					currentFile = wrapper.getFile();
					showFileList();
				} else {
					//文件打开的详细操作
					ResourceUtils.openFile(ResourceActivity.this,wrapper.getFile());
				}
			}
		}
	};
	
}
