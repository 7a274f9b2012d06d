/*
 * Searches file names under a directory received with a search intent, shows the matches in a grid
 * and offers file operations on them. onCreate passes the query to SearchAsyncTask, whose
 * background walk through searchFile and containKeyword builds FileWrapper items that are sorted
 * by name and handed to ResourceGridAdapter; in thumbnail view LoadImageVideoTask then decodes
 * image and video icons. multiMode changes what taps and the bottom buttons do, currentFile is
 * null while results are shown and holds a folder once one is opened, and the static Clipboard
 * calls keep the marked files. Copy, cut and delete tasks poll the inherited cancelProcess flag
 * and reset it when done.
 */
package net.cybelia.resource;

import android.app.Dialog;
import android.app.SearchManager;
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
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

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

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import net.cybelia.resource.util.ResourceUtils;
import net.cybelia.resource.view.CheckImageView;
import net.cybelia.resource.vo.FileWrapper;
import net.cybelia.resource.vo.SmbFileWrapper;
import net.youmi.android.AdView;
import net.youmi.android.appoffers.AppOffersManager;

/**
 * Implements View.OnClickListener so that one onClick method serves all five bottom buttons. Three
 * of them change both label and action when multiMode flips, so onMultiChange and the branches in
 * onClick must be kept in step.
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Grid bound to resourceAdapter in onCreate. onConfigurationChanged changes its column count,
     * and LoadFileTask scrolls it back to the first item before each folder listing.
     */
    private GridView resourceGrid;

    /**
     * Header line above the grid. SearchAsyncTask sets it to the formatted keywords, and
     * showFileList replaces that with the path of the folder being listed.
     */
    private TextView file_path;

    private Button btn_home;

    /**
     * Back button. Outside multi mode it finishes the activity, but in multi mode it carries the
     * cut label and icon, and onClick routes it to the no-argument cutFile.
     */
    private Button btn_back;

    private Button btn_multi;

    /**
     * Paste button. In multi mode it is relabelled as copy and calls the no-argument copyFile;
     * outside multi mode onClick has no branch that acts on it.
     */
    private Button btn_paste;

    /**
     * Search button. It opens the search UI through onSearchRequested, or in multi mode carries
     * the delete label and asks to delete every marked file.
     */
    private Button btn_search;

    /**
     * Null while the grid holds search results, and set only when a folder is opened from the
     * grid. Besides being listed by showFileList, it is the destination for CopyAsyncTask and
     * CutAsyncTask, the reference for the self-copy checks in copyFolder and cutFolder, and the
     * directory passed on by the next search request. The home button and the hidden-file toggle
     * put it back to null.
     */
    private File currentFile;

    /** 多选模式 */
    private boolean multiMode = false;

    /**
     * One adapter for the activity's lifetime. Its list is swapped by setData and sorted in place
     * by the sort dialog.
     */
    private ResourceGridAdapter resourceAdapter;

    /** 是否显示隐藏文件 */
    private boolean showHideFile = false;

    /** 列表排序方式，默认为按名称排序 */
    private int sortMode = SORT_MODE_NAME;

    /**
     * The four sort-mode constants reuse menu item ids only as distinct int values. In the shown
     * code they are compared with sortMode and never passed to a menu call.
     */
    private static final int SORT_MODE_NAME = R.id.sort_name;

    private static final int SORT_MODE_SIZE = R.id.sort_size;

    private static final int SORT_MODE_TYPE = R.id.sort_type;

    private static final int SORT_MODE_TIME = R.id.sort_time;

    /**
     * Keys for showFileManagerDialog, taken from string resource ids only because they are
     * distinct ints. R.string.home is also a managed progress dialog id in LoadFileTask, but that
     * goes through showDialog, a separate path, so the two uses never meet.
     */
    private static final int DIALOG_VIEW = R.string.home;

    private static final int DIALOG_SORT = R.string.username;

    /**
     * 对话框
     */
    private FileManagerDialog viewDialog = null;

    /**
     * Built on the first sort request and reused after that. Later shows only refresh its check
     * marks, so its callback keeps working on the same adapter and comparators.
     */
    private FileManagerDialog sortDialog = null;

    /**
     * Root of every search: searchFileList always starts the walk here, whatever folder
     * currentFile points at. It comes from the intent's app-data bundle and is also the directory
     * onSearchRequested passes on when no folder is open.
     */
    private File searchDirectory;

    /**
     * Raw query text kept so that refresh, the hidden-file toggle, renames and deletes can rerun
     * the same search. It is also formatted into the header after each search.
     */
    private String keywords;

    // 比较器，按名称排序
    private Comparator<FileWrapper> nameComparator = new Comparator<FileWrapper>() {

        // Case-insensitive name order, the order SearchAsyncTask applies to every fresh result.
        // Example: "b.txt", "A.png" and "a.doc" sort as "a.doc", "A.png", "b.txt", since 'd' comes
        // before 'p' and 'a' before 'b'. Names equal apart from case return 0, and
        // Collections.sort is stable, so they keep their earlier relative order.
        public int compare(FileWrapper file1, FileWrapper file2) {
            return file1.getFile().getName().compareToIgnoreCase(file2.getFile().getName());
        }
    };

    private Comparator<FileWrapper> sizeComparator = new Comparator<FileWrapper>() {

        public int compare(FileWrapper file1, FileWrapper file2) {
            // Smaller files first. The long difference is mapped to -1, 0 or 1 instead of being
            // cast to int, because a cast keeps only the low 32 bits: lengths 4294967296 and 0
            // differ by 2^32, which would cast to 0 and report equal sizes.
            long diff = file1.getFile().length() - file2.getFile().length();
            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        }
    };

    private Comparator<FileWrapper> typeComparator = new Comparator<FileWrapper>() {

        public int compare(FileWrapper file1, FileWrapper file2) {
            // Orders by the extension text from getPostfix, ignoring case. An entry whose
            // getPostfix is null sorts before any entry that has one, and two null entries compare
            // equal. Example: null against "txt" gives -1, while "PNG" against "jpg" gives a
            // positive value because 'p' follows 'j'.
            if (file1.getPostfix() != null && file2.getPostfix() != null) {
                return file1.getPostfix().compareToIgnoreCase(file2.getPostfix());
            } else if (file1.getPostfix() == null && file2.getPostfix() != null) {
                return -1;
            } else if (file1.getPostfix() != null && file2.getPostfix() == null) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    private Comparator<FileWrapper> timeComparator = new Comparator<FileWrapper>() {

        public int compare(FileWrapper file1, FileWrapper file2) {
            // Oldest first by lastModified milliseconds, with the same sign mapping as the size
            // comparator so large time gaps cannot overflow an int. File.lastModified returns 0
            // when the time can't be read, so such entries sort first.
            long diff = file1.getFile().lastModified() - file2.getFile().lastModified();
            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view looked up below comes from this layout, so it must define each of these ids,
        // or the casts and listener calls fail on null.
        setContentView(R.layout.main);

        // adView is not declared in this class, so it is inherited from BaseActivity; it is
        // assigned here from the layout.
        adView = (AdView) this.findViewById(R.id.adView);
        resourceGrid = (GridView) this.findViewById(R.id.resource_grid);
        file_path = (TextView) this.findViewById(R.id.file_path);
        btn_home = (Button) this.findViewById(R.id.btn_home);
        btn_back = (Button) this.findViewById(R.id.btn_back);
        btn_multi = (Button) this.findViewById(R.id.btn_multi);
        btn_paste = (Button) this.findViewById(R.id.btn_paste);
        btn_search = (Button) this.findViewById(R.id.btn_search);

        // All five buttons share onClick, which tells them apart by comparing the view with each
        // field.
        btn_home.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_multi.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        btn_paste.setOnClickListener(this);

        // Starts with the plain folder and file layouts and an empty list, so the grid shows
        // nothing until a search result arrives.
        resourceAdapter = new ResourceGridAdapter(this, R.layout.folder, R.layout.file);
        resourceGrid.setAdapter(resourceAdapter);

        // Both listeners are instance fields whose initialisers run during construction, so they
        // already exist when onCreate attaches them.
        resourceGrid.setOnItemClickListener(resourceGridClickListener);
        resourceGrid.setOnItemLongClickListener(resourceLongClickListener);

        // Null marks the grid as showing search results rather than a folder.
        currentFile = null;

        Intent intent = getIntent();
        // Only ACTION_SEARCH intents run a search; any other launch leaves the grid empty. Such an
        // intent must carry the APP_DATA bundle, because getSerializable is called on it with no
        // null check; onSearchRequested in this class always supplies one.
        if (null != intent && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            keywords = intent.getStringExtra(SearchManager.QUERY);
            searchDirectory = (File) intent.getBundleExtra(SearchManager.APP_DATA).getSerializable(
                    "current_file");
            // TextUtils.isEmpty rejects only null and "", so a query made of spaces still starts a
            // search. The directory must also still exist, or nothing runs and the grid stays
            // empty.
            if (!TextUtils.isEmpty(keywords) && null != searchDirectory && searchDirectory.exists()) {
                searchFiles(keywords);
            }
        }
    }

    private void searchFiles(String keyword) {
        // Each call starts a fresh SearchAsyncTask, and each one that finishes replaces the
        // adapter list with its own result.
        new SearchAsyncTask().execute(keyword);
    }

    private List<FileWrapper> searchFileList(String keyword) {
        // A new list on every call, so results from an earlier search never carry over.
        List<FileWrapper> list = new ArrayList<FileWrapper>();
        searchFile(keyword, searchDirectory, list);
        return list;
    }

    private synchronized void searchFile(String keyword, File parentFile, List<FileWrapper> list) {
        // A null or non-directory start, or a null keyword, returns with the list untouched.
        if (null != parentFile && parentFile.exists() && parentFile.isDirectory() && null != keyword) {
            // listFiles returns null when a directory can't be read, so such folders are skipped
            // without a message.
            File[] files = parentFile.listFiles();
            if (null != files) {
                for (File file : files) {
                    // A matching entry is added and never descended into; only non-matching
                    // directories are searched further. Example: with keyword "doc", a folder
                    // "docs" holding "doc1.txt" yields just "docs", while a folder "work" holding
                    // "doc1.txt" yields "doc1.txt".
                    if (containKeyword(keyword, file)) {
                        FileWrapper wrapper = new FileWrapper(this, file);
                        // The visibility filter applies to matches only. A non-matching directory
                        // is walked whatever isVisibility says about it, so its matching children
                        // can still be listed.
                        if (wrapper.isVisibility() || showHideFile) {
                            list.add(wrapper);
                        }
                    } else if (file.isDirectory()) {
                        searchFile(keyword, file, list);
                    }
                }
            }
        }
    }

    /**
     * Every whitespace-separated word of the query must occur somewhere in the name, in any order
     * and with exact case. Example: "my pic" matches "pic_my.jpg" but not "My pic.jpg", where "my"
     * never appears in lower case. A leading space yields an empty first word, which indexOf finds
     * at 0 in any name, so it changes nothing.
     */
    private synchronized boolean containKeyword(String keyword, File file) {
        String[] keys = keyword.split("\\s+");
        boolean matched = true;
        for (String key : keys) {
            if (file.getName().indexOf(key) == -1) {
                matched = false;
                break;
            }
        }
        return matched;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait gets two columns and landscape four; other orientation values leave the count
        // as it was. This callback runs only for configuration changes the activity is declared to
        // handle; for other changes the activity is recreated and onCreate runs again.
        if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
            resourceGrid.setNumColumns(2);
        } else if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            resourceGrid.setNumColumns(4);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        // Menu comes from result_menu. onPrepareOptionsMenu adjusts it before each display, so
        // R.id.menu_multi and R.id.menu_option must both exist in that resource or findItem
        // returns null there.
        inflater.inflate(R.menu.result_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuMultiItem = menu.findItem(R.id.menu_multi);
        MenuItem menuOptionItem = menu.findItem(R.id.menu_option);
        // The multi item's title names the action it will take: close when multi mode is on, open
        // when it is off.
        if (multiMode) {
            menuMultiItem.setTitle(R.string.close_multi_select);
        } else {
            menuMultiItem.setTitle(R.string.open_multi_select);
        }
        // Hidden first on every preparation and shown again only when multi mode is on and the
        // clipboard holds something, so it cannot stay visible after multi mode ends.
        menuOptionItem.setVisible(false);
        if (multiMode && !Clipboard.isEmpty()) {
            menuOptionItem.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Dispatches on the menu item id. Every branch falls through to the superclass call, whose
        // result is returned.
        switch (item.getItemId()) {
            case R.id.menu_lan_sharing:
                Intent intent = new Intent(this, LanSharingActivity.class);
                startActivity(intent);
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
            case R.id.menu_app_recommend:
                AppOffersManager.showAppOffers(this);
                break;
            case R.id.menu_sort:
                showSortMode();
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Toggles multi mode. Both branches clear the clipboard, so marks are dropped on entry as well
     * as on exit.
     */
    private void startMulti() {
        if (multiMode) {
            ResourceUtils.toast(this, R.string.close_multi_select);
            Clipboard.clearClipboard();
            resourceAdapter.notifyDataSetChanged();
        } else {
            ResourceUtils.toast(this, R.string.open_multi_select);
            Clipboard.clearClipboard();
        }
        // The flag flips before onMultiChange because that method reads multiMode to pick labels.
        // The last notifyDataSetChanged redraws the cells with the new flag, which decides their
        // check marks and green text.
        multiMode = !multiMode;
        onMultiChange();
        resourceAdapter.notifyDataSetChanged();
    }

    /**
     * The order of R.array.multi_file must match the cases: 0 copy, 1 cut, 2 delete. Each calls
     * the no-argument method, which acts on the whole clipboard, not on the item that was pressed.
     */
    private void option() {
        new FileManagerDialog.Builder(this).setDialogTitle(R.string.app_name).setDialogItems(
                R.array.multi_file, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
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
                        // Dismissed after any choice, including an index with no case.
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public boolean onSearchRequested() {
        Bundle appDataBundle = new Bundle();
        // The current directory travels in the search app-data bundle under "current_file", the
        // searched one until a folder is opened. onCreate of the new search reads it back as
        // searchDirectory.
        appDataBundle.putSerializable("current_file", currentFile != null ? currentFile : searchDirectory);
        // Opens this app's search UI with an empty initial query and the directory bundle. The
        // ACTION_SEARCH intent it produces carries the bundle back to onCreate. Returning true
        // tells the framework the request was handled.
        startSearch("", false, appDataBundle, false);
        return true;
    }

    /**
     * Each dialog is built once, on its first request, and reused after. The setChecked calls at
     * the end run on every show, so the marks follow the current view and sort state.
     */
    private void showFileManagerDialog(int dialog) {
        if (DIALOG_VIEW == dialog) {
            if (null == viewDialog) {
                viewDialog = new FileManagerDialog.Builder(this).setDialogTitle(R.string.view)
                        .setDialogItems(R.array.view_mode, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int item) {
                                // Dismissed before acting. The cast depends on the builder's
                                // create returning a FileManagerDialog.
                                dialog.dismiss();
                                FileManagerDialog fileDialog = (FileManagerDialog) dialog;
                                switch (item) {
                                    // Thumbnail view: switch both layouts, redraw with the icons
                                    // the wrappers already hold, then start LoadImageVideoTask to
                                    // decode image and video thumbnails in the background.
                                    case 0:
                                        resourceAdapter.setThumbnail(true);
                                        resourceAdapter.setLayout(R.layout.thumbnail_folder,
                                                R.layout.thumbnail_file);
                                        resourceAdapter.notifyDataSetChanged();
                                        if (resourceAdapter.isThumbnail)
                                            new LoadImageVideoTask().execute();
                                        break;
                                    case 1:
                                        // List view: back to the plain layouts. No reload is
                                        // needed because the adapter keeps its list.
                                        resourceAdapter.setThumbnail(false);
                                        resourceAdapter.setLayout(R.layout.folder, R.layout.file);
                                        resourceAdapter.notifyDataSetChanged();
                                        break;
                                    case 2:
                                        // Hidden entries are filtered during the walk, not when
                                        // drawing, so the toggle has to rerun the search.
                                        // currentFile is cleared so the grid returns to results
                                        // even if a folder was open.
                                        showHideFile = !showHideFile;
                                        if (showHideFile) {
                                            fileDialog.setChecked(2, true);
                                        } else {
                                            fileDialog.setChecked(2, false);
                                        }
                                        currentFile = null;
                                        searchFiles(keywords);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).create();
            }
            // Items 0 and 1 are marked from isThumbnail, so exactly one of them is checked. Item 2
            // is set only in its own callback and keeps the last value given there.
            viewDialog.show();
            viewDialog.setChecked(0, resourceAdapter.isThumbnail);
            viewDialog.setChecked(1, !resourceAdapter.isThumbnail);
        } else if (DIALOG_SORT == dialog) {
            if (null == sortDialog) {
                sortDialog = new FileManagerDialog.Builder(this).setDialogTitle(R.string.sort_icon)
                        .setDialogItems(R.array.sort_mode, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                switch (item) {
                                    case 0:
                                        // Each option records sortMode and sorts the adapter's own
                                        // list in place, which is why a redraw is enough. sortMode
                                        // is read only for these check marks; new search results
                                        // are still sorted by name.
                                        sortMode = SORT_MODE_NAME;
                                        Collections.sort(resourceAdapter.getData(), nameComparator);
                                        resourceAdapter.notifyDataSetChanged();
                                        break;
                                    case 1:
                                        sortMode = SORT_MODE_SIZE;
                                        Collections.sort(resourceAdapter.getData(), sizeComparator);
                                        resourceAdapter.notifyDataSetChanged();
                                        break;
                                    case 2:
                                        sortMode = SORT_MODE_TYPE;
                                        Collections.sort(resourceAdapter.getData(), typeComparator);
                                        resourceAdapter.notifyDataSetChanged();
                                        break;
                                    case 3:
                                        sortMode = SORT_MODE_TIME;
                                        Collections.sort(resourceAdapter.getData(), timeComparator);
                                        resourceAdapter.notifyDataSetChanged();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).create();
            }
            // The four marks are exclusive, one per sortMode value.
            sortDialog.show();
            sortDialog.setChecked(0, sortMode == SORT_MODE_NAME);
            sortDialog.setChecked(1, sortMode == SORT_MODE_SIZE);
            sortDialog.setChecked(2, sortMode == SORT_MODE_TYPE);
            sortDialog.setChecked(3, sortMode == SORT_MODE_TIME);
        }
    }

    private void showViewMode() {
        showFileManagerDialog(DIALOG_VIEW);
    }

    private void showSortMode() {
        showFileManagerDialog(DIALOG_SORT);
    }

    /**
     * 刷新列表
     */
    private void showFileList() {
        // Acts only when a folder is open, exists and can be listed. While search results are
        // shown currentFile is null, so calls from the rename handlers do nothing then.
        if (null != currentFile && currentFile.exists() && currentFile.listFiles() != null) {
            // The path is shown at once, before LoadFileTask delivers the entries.
            file_path.setText(currentFile.getPath());
            new LoadFileTask().execute();
        }
    }

    /**
     * 复制文件
     * 
     * @param sourceFile
     *            源文件
     */
    private boolean copyFile(File sourceFile, File destDir, boolean show) {
        // When show is true, a message with what set to R.string.username and the source as obj
        // goes to the inherited mHandler. cutFile passes false because it posts its own message
        // first.
        try {
            if (show) {
                Message msg = new Message();
                msg.what = R.string.username;
                msg.obj = sourceFile;
                mHandler.sendMessage(msg);
            }
            // 读入原文件
            BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(
                    sourceFile));
            // getNewFile picks a name not yet used in destDir, so an existing file is never
            // overwritten. The path is built by joining the directory's string form, "/" and that
            // name.
            String destFile = destDir + "/" + getNewFile(sourceFile, destDir);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(
                    destFile));
            // Copies in 128-byte chunks and checks cancelProcess before each write, so a cancel
            // stops the copy within one chunk.
            byte[] bytes = new byte[128];
            while (true) {
                int num = bufferedInput.read(bytes, 0, 128);
                // BufferedInputStream.read returns -1 at end of stream and does not return 0 for a
                // non-zero length, so num <= 0 means the source is exhausted.
                if (num <= 0 || cancelProcess) {
                    break;
                }
                bufferedOutput.write(bytes, 0, num);
            }
            bufferedOutput.flush();
            bufferedOutput.close();
            bufferedInput.close();
            // A cancelled copy removes the partial destination and reports false. cutFile relies
            // on that false to keep the source.
            if (cancelProcess) {
                File file = new File(destFile);
                if (file.exists()) {
                    file.delete();
                }
                return false;
            }
            return true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        // Reached after a FileNotFoundException or IOException, which are not logged; callers see
        // only false.
        return false;
    }

    /**
     * Same loop as the local version, reading from the SMB file's stream. The destination is
     * always a local directory, and getNewFile takes the name from SmbFileWrapper.
     */
    private boolean copyFile(SmbFile sourceFile, File destDir, boolean show) {
        try {
            if (show) {
                Message msg = new Message();
                msg.what = R.string.username;
                msg.obj = sourceFile;
                mHandler.sendMessage(msg);
            }
            BufferedInputStream bufferedInput = new BufferedInputStream(sourceFile.getInputStream());
            String destFile = destDir + "/" + getNewFile(sourceFile, destDir);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(
                    destFile));
            byte[] bytes = new byte[128];
            while (true) {
                int num = bufferedInput.read(bytes, 0, 128);
                if (num <= 0 || cancelProcess) {
                    break;
                }
                bufferedOutput.write(bytes, 0, num);
            }
            bufferedOutput.flush();
            bufferedOutput.close();
            bufferedInput.close();
            if (cancelProcess) {
                File file = new File(destFile);
                if (file.exists()) {
                    file.delete();
                }
                return false;
            }
            return true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * 复制文件夹
     * 
     * @param sourceFile
     *            源文件夹
     * @param destDir
     *            目标目录
     * @return boolean
     */
    private boolean copyFolder(File sourceFile, File destDir) {
        // Refuses when cancelled or when the source path equals the open folder's path exactly.
        // currentFile must be non-null here.
        if (cancelProcess || currentFile.getPath().equals(sourceFile.getPath())) {
            return false;
        }
        // 新建目标目录
        File fileDir = new File(destDir, getNewFile(sourceFile, destDir));
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File[] files = sourceFile.listFiles();
        // Child results are not combined. The folder reports true once it is created and walked,
        // even if some files failed; only a cancel before the start or the path check gives false.
        for (File file : files) {
            if (file.isDirectory()) {
                // 复制子目录
                copyFolder(file, fileDir);
            } else {
                // 复制文件
                copyFile(file, fileDir, true);
            }
        }
        return true;
    }

    /**
     * No self-copy check, since the source is an SMB path and the destination local. Only a cancel
     * before the start gives false at this point.
     */
    private boolean copyFolder(SmbFile sourceFile, File destDir) {
        if (cancelProcess) {
            return false;
        }
        // 新建目标目录
        File fileDir = new File(destDir, getNewFile(sourceFile, destDir));
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // An SmbException while listing or testing a child is printed and gives false, leaving
        // whatever was already copied in place.
        try {
            SmbFile[] files = sourceFile.listFiles();
            for (SmbFile file : files) {
                if (file.isDirectory()) {
                    // 复制子目录
                    copyFolder(file, fileDir);
                } else {
                    // 复制文件
                    copyFile(file, fileDir, true);
                }
            }
        } catch (SmbException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 剪切文件
     * 
     * @param sourceFile
     *            源文件
     * @param destDir
     *            目标目录
     */
    private boolean cutFile(File sourceFile, File destDir) {
        if (cancelProcess) {
            return false;
        }
        // Posts a message with what set to R.string.password and the source, then calls copyFile
        // with show false, so one message is sent per file.
        Message msg = new Message();
        msg.what = R.string.password;
        msg.obj = sourceFile;
        mHandler.sendMessage(msg);
        // The source is deleted only after a complete copy. delete's own result is ignored, so
        // true means the copy succeeded even if the delete did not.
        if (copyFile(sourceFile, destDir, false)) {
            sourceFile.delete();
            return true;
        }
        return false;
    }

    /**
     * SMB version: a failed remote delete throws SmbException, which is printed, and the method
     * then returns false although the local copy remains.
     */
    private boolean cutFile(SmbFile sourceFile, File destDir) {
        if (cancelProcess) {
            return false;
        }
        Message msg = new Message();
        msg.what = R.string.password;
        msg.obj = sourceFile;
        mHandler.sendMessage(msg);
        if (copyFile(sourceFile, destDir, false)) {
            try {
                sourceFile.delete();
                return true;
            } catch (SmbException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 剪切文件夹
     * 
     * @param sourceFile
     *            源文件夹
     * @param destDir
     *            目标目录
     * @return boolean
     */
    private boolean cutFolder(File sourceFile, File destDir) {
        // Refuses to cut a folder into itself or into one of its own subfolders. Example: source
        // /sdcard/a with current /sdcard/a/b is refused, current /sdcard/ab is not. currentFile
        // must be non-null here.
        if (cancelProcess || (currentFile.getPath() + "/").startsWith(sourceFile.getPath() + "/")) {
            return false;
        }
        // 新建目标目录
        File fileDir = new File(destDir, getNewFile(sourceFile, destDir));
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // haveAllDeleted is the AND of every child result, so one failure keeps the source folder.
        // Example: three files where one copy fails leave that file in the source and two in the
        // new folder; the source folder stays, and the method still returns true.
        boolean haveAllDeleted = true;
        File[] files = sourceFile.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                haveAllDeleted &= cutFolder(file, fileDir);
            } else {
                haveAllDeleted &= cutFile(file, fileDir);
            }
        }
        if (haveAllDeleted) {
            sourceFile.delete();
        }
        return true;
    }

    /**
     * SMB version with the same rule. An SmbException from listing, testing or deleting is printed
     * and gives false.
     */
    private boolean cutFolder(SmbFile sourceFile, File destDir) {
        if (cancelProcess) {
            return false;
        }
        // 新建目标目录
        File fileDir = new File(destDir, getNewFile(sourceFile, destDir));
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        boolean haveAllDeleted = true;
        try {
            SmbFile[] files = sourceFile.listFiles();
            for (SmbFile file : files) {
                if (file.isDirectory()) {
                    haveAllDeleted &= cutFolder(file, fileDir);
                } else {
                    haveAllDeleted &= cutFile(file, fileDir);
                }
            }
            if (haveAllDeleted) {
                sourceFile.delete();
            }
            return true;
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除文件夹及下面的所有文件
     * 
     * @param dir
     *            目录
     */
    private void deleteDir(File[] dir) {
        // The array goes straight to DeleteAsyncTask, which deletes each entry on a background
        // thread. Both the single-folder delete and the multi-item delete come through here.
        new DeleteAsyncTask().execute(dir);
    }

    /**
     * 删除文件夹及下面的所有文件
     * 
     * @param dir
     *            目录
     */
    private boolean delFileDir(File dir) {
        // Deletes depth first: files, then subfolders through recursion, then the folder itself.
        // The results of nested calls and of dir.delete are ignored, so true means this level was
        // walked without meeting a cancel.
        if (cancelProcess || dir == null || !dir.exists()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // The nested result is not checked; the loop goes on to the next entry either way.
                if (file.isDirectory()) {
                    delFileDir(file);
                } else if (file.isFile()) {
                    // Cancel is checked before each file, so a cancel stops at the next file in
                    // this folder and leaves the folder itself in place.
                    if (cancelProcess) {
                        return false;
                    }
                    // One progress message per file, with what set to R.string.document and the
                    // file as obj, sent before the delete.
                    Message msg = new Message();
                    msg.what = R.string.document;
                    msg.obj = file;
                    mHandler.sendMessage(msg);
                    file.delete();
                }
            }
        }
        dir.delete();
        return true;
    }

    /**
     * Returns a name that is free in destDir: the source's own name, else the copy text followed
     * by the name, else the copy text with " (2) ", " (3) " and so on. Example: with "a.txt" and
     * the copy text plus " a.txt" both present, the first pass finds "a.txt" taken and tries the
     * copy-text form with i then 2; that is taken too, so the next try is the copy text plus " (2)
     * a.txt".
     */
    private String getNewFile(File sourceFile, File destDir) {
        String source = sourceFile.getPath();
        // The name is the text after the last "/", so this relies on "/" as the path separator, as
        // on Android.
        String sourceName = source.substring(source.lastIndexOf("/") + 1);
        String newFileName = sourceName;
        int i = 1;
        File file = null;
        while (true) {
            file = new File(destDir + "/" + newFileName);
            if (!file.exists()) {
                break;
            } else {
                if (i > 1) {
                    // i starts at 1, so the first retry carries no number and the second uses (2);
                    // no name ever carries (1).
                    newFileName = getResources().getString(R.string.copy) + " (" + i + ") " + sourceName;
                } else {
                    newFileName = getResources().getString(R.string.copy) + " " + sourceName;
                }
                i++;
            }
        }
        return newFileName;
    }

    /**
     * SMB version. It takes the base name from SmbFileWrapper.getName instead of cutting the path,
     * then numbers retries the same way.
     */
    private String getNewFile(SmbFile sourceFile, File destDir) {
        SmbFileWrapper wrapper = new SmbFileWrapper(this, sourceFile);
        String sourceName = wrapper.getName();
        String newFileName = sourceName;
        int i = 1;
        File file = null;
        while (true) {
            file = new File(destDir + "/" + newFileName);
            if (!file.exists()) {
                break;
            } else {
                if (i > 1) {
                    newFileName = getResources().getString(R.string.copy) + " (" + i + ") " + sourceName;
                } else {
                    newFileName = getResources().getString(R.string.copy) + " " + sourceName;
                }
                i++;
            }
        }
        return newFileName;
    }

    /**
     * 设置壁纸
     */
    private void setWallpaper(FileWrapper file) {
        // Only gif, png, jpg and bmp start SetWallpaperAsyncTask, compared in lower case so "PNG"
        // qualifies. Any other extension, including "jpeg", and a null extension are ignored
        // without a message.
        String extendsName = file.getPostfix();
        if (extendsName != null) {
            extendsName = extendsName.toLowerCase();
            if (extendsName.equals("gif") || extendsName.equals("png") || extendsName.equals("jpg")
                    || extendsName.equals("bmp")) {
                new SetWallpaperAsyncTask().execute(file.getFile());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is never passed to super. In multi mode it only leaves multi mode, clearing the
        // marks as startMulti does; otherwise back() finishes the activity. result stays false for
        // Back, and any other key goes to the superclass.
        boolean result = false;
        // 返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (multiMode) {
                ResourceUtils.toast(this, R.string.close_multi_select);
                Clipboard.clearClipboard();
                resourceAdapter.notifyDataSetChanged();
                // Flipped before onMultiChange, which relabels the buttons from the flag.
                multiMode = !multiMode;
                onMultiChange();
            } else {
                back();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Long press. In multi mode an empty clipboard just swallows the press, and a non-empty one
     * opens the multi-item menu. Otherwise it shows an operation menu picked by the item's kind,
     * tested in order: folder, image, text, then any other file. Each menu uses its own array,
     * whose item order the case numbers must follow.
     */
    private AdapterView.OnItemLongClickListener resourceLongClickListener = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean consumed = false;
            if (multiMode) {
                if (Clipboard.isEmpty()) {
                    consumed = true;
                } else {
                    option();
                }
            } else {
                // The position is resolved now. The callbacks below run later and act on this
                // wrapper even if the list changes in between.
                final FileWrapper wrapper = resourceAdapter.get(position);
                final View itemView = view;
                if (wrapper.isDirectory()) {
                    // Icon in the pressed cell. Copy sets alpha 0xff (255, opaque) and cut sets
                    // 0x69 (105 of 255, about 41 percent). getView inflates a fresh view on each
                    // redraw, so the dimming lasts only until the cell is drawn again.
                    final ImageView image = (ImageView) itemView.findViewById(R.id.folder_icon);
                    final String name = wrapper.getName();

                    new FileManagerDialog.Builder(SearchResultActivity.this).setDialogTitle(name)
                            .setDialogItems(R.array.folder_operator,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                // 复制
                                                case 0:
                                                    // Clearing first makes a single-item copy replace
                                                    // any earlier marks.
                                                    Clipboard.clearClipboard();
                                                    image.setAlpha(0xff);
                                                    Clipboard.addCopyClipboard(wrapper.getFile());
                                                    break;
                                                // 剪切
                                                case 1:
                                                    Clipboard.clearClipboard();
                                                    image.setAlpha(0x69);
                                                    Clipboard.addCutClipboard(wrapper.getFile());
                                                    break;
                                                // 重命名文件夹
                                                case 3: {
                                                    // Rename dialog prefilled with the current name. On
                                                    // OK the new path is the parent path, "/" and the
                                                    // edited text; the text is not checked, so
                                                    // renameTo's result alone decides. Success reruns
                                                    // the search, and showFileList then relists an open
                                                    // folder.
                                                    EditText editText = new EditText(
                                                            SearchResultActivity.this);
                                                    editText.setText(name);
                                                    new FileManagerDialog.Builder(
                                                            SearchResultActivity.this)
                                                            .setDialogTitle(R.string.app_name)
                                                            .setDialogView(editText)
                                                            .setButton1(
                                                                    R.string.ok,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {

                                                                            FileManagerDialog resourceDialog = (FileManagerDialog) dialog;
                                                                            EditText edit_name = (EditText) resourceDialog
                                                                                    .getView();
                                                                            File newFilePath = new File(
                                                                                    wrapper.getParentPath()
                                                                                            + "/"
                                                                                            + edit_name
                                                                                                    .getText());
                                                                            if (wrapper
                                                                                    .renameTo(newFilePath)) {
                                                                                searchFiles(keywords);
                                                                            }
                                                                            showFileList();
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                            .setButton2(
                                                                    R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                    break;
                                                }

                                                // 删除文件夹
                                                case 4: {
                                                    // A folder delete asks first. On OK the folder goes
                                                    // to DeleteAsyncTask, which reruns the search when
                                                    // it reports true.
                                                    new FileManagerDialog.Builder(
                                                            SearchResultActivity.this)
                                                            .setDialogTitle(R.string.delete_title)
                                                            .setDialogMessage(
                                                                    R.string.delete_message)
                                                            .setButton1(
                                                                    R.string.ok,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            dialog.dismiss();
                                                                            deleteDir(new File[] {
                                                                                wrapper.getFile()
                                                                            });
                                                                        }
                                                                    })
                                                            .setButton2(
                                                                    R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                    break;
                                                }

                                                // 打开
                                                case 5:
                                                    // Opening a folder sets currentFile, which also
                                                    // makes it the destination for copy and cut tasks
                                                    // and the directory sent by the next search request.
                                                    if (wrapper.isDirectory()) {
                                                        currentFile = wrapper.getFile();
                                                        browseFile(currentFile);
                                                    } else {
                                                        ResourceUtils.openFile(
                                                                SearchResultActivity.this,
                                                                wrapper.getFile());
                                                    }
                                                    break;

                                                // 创建快捷方式
                                                case 6:
                                                    createShortCut(wrapper);
                                                    break;
                                                // 文件夹属性
                                                case 7:
                                                    showFolderInfo(wrapper);
                                                    break;

                                                default:
                                                    break;
                                            }
                                            dialog.dismiss();
                                        }
                                    }).show();
                } else if (wrapper.isImage()) {
                    final ImageView image = (ImageView) itemView.findViewById(R.id.file_icon);
                    final String name = wrapper.getName();
                    // Image menu: wallpaper at 6, share at 7 and shortcut at 8, after the shared
                    // copy, cut, rename, delete and open entries; index 2 has no case.
                    new FileManagerDialog.Builder(SearchResultActivity.this).setDialogTitle(name)
                            .setDialogItems(R.array.image_file_operator,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                // 复制文件
                                                case 0:
                                                    Clipboard.clearClipboard();
                                                    image.setAlpha(0xff);
                                                    Clipboard.addCopyClipboard(wrapper.getFile());
                                                    break;

                                                // 剪切文件
                                                case 1:
                                                    Clipboard.clearClipboard();
                                                    image.setAlpha(0x69);
                                                    Clipboard.addCutClipboard(wrapper.getFile());
                                                    break;
                                                // 重命名文件
                                                case 3: {
                                                    EditText editText = new EditText(
                                                            SearchResultActivity.this);
                                                    editText.setText(name);

                                                    new FileManagerDialog.Builder(
                                                            SearchResultActivity.this)
                                                            .setDialogTitle(R.string.app_name)
                                                            .setDialogView(editText)
                                                            .setButton1(
                                                                    R.string.ok,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {

                                                                            FileManagerDialog resourceDialog = (FileManagerDialog) dialog;
                                                                            EditText edit_name = (EditText) resourceDialog
                                                                                    .getView();
                                                                            File newFilePath = new File(
                                                                                    wrapper.getParentPath()
                                                                                            + "/"
                                                                                            + edit_name
                                                                                                    .getText());
                                                                            if (wrapper
                                                                                    .renameTo(newFilePath)) {
                                                                                searchFiles(keywords);
                                                                            }
                                                                            showFileList();
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                            .setButton2(
                                                                    R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                    break;
                                                }

                                                // 删除文件
                                                case 4:
                                                {
                                                    new FileManagerDialog.Builder(
                                                            SearchResultActivity.this)
                                                            .setDialogTitle(R.string.delete_title)
                                                            .setDialogMessage(
                                                                    R.string.delete_message)
                                                            .setButton1(
                                                                    R.string.ok,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            // A single file is deleted at once on the UI thread
                                                                            // through the wrapper, not through DeleteAsyncTask.
                                                                            // The search reruns only when delete reports true.
                                                                            if (wrapper.delete()) {
                                                                                searchFiles(keywords);
                                                                            }
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                            .setButton2(
                                                                    R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                    break;
                                                }

                                                // 打开文件
                                                case 5:
                                                    if (wrapper.isDirectory()) {
                                                        currentFile = wrapper.getFile();
                                                        browseFile(currentFile);
                                                    } else {
                                                        ResourceUtils.openFile(
                                                                SearchResultActivity.this,
                                                                wrapper.getFile());
                                                    }
                                                    break;
                                                // 设置为壁纸
                                                case 6:
                                                    setWallpaper(wrapper);
                                                    break;

                                                // 分享
                                                case 7:
                                                    shareFile(wrapper.getFile());
                                                    break;

                                                // 创建快捷方式
                                                case 8:
                                                    createShortCut(wrapper);
                                                    break;

                                                default:
                                                    break;
                                            }
                                            dialog.dismiss();
                                        }
                                    }).show();
                } else if (wrapper.isTXT()) {
                    final ImageView image = (ImageView) itemView.findViewById(R.id.file_icon);
                    final String name = wrapper.getName();
                    // Text menu: edit at 6, share at 7 and shortcut at 8.
                    new FileManagerDialog.Builder(SearchResultActivity.this).setDialogTitle(name)
                            .setDialogItems(R.array.txt_operator,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                // 复制文件
                                                case 0:
                                                    Clipboard.clearClipboard();
                                                    image.setAlpha(0xff);
                                                    Clipboard.addCopyClipboard(wrapper.getFile());
                                                    break;

                                                // 剪切文件
                                                case 1:
                                                    Clipboard.clearClipboard();
                                                    image.setAlpha(0x69);
                                                    Clipboard.addCutClipboard(wrapper.getFile());
                                                    break;
                                                // 重命名文件
                                                case 3: {
                                                    EditText editText = new EditText(
                                                            SearchResultActivity.this);
                                                    editText.setText(name);

                                                    new FileManagerDialog.Builder(
                                                            SearchResultActivity.this)
                                                            .setDialogTitle(R.string.app_name)
                                                            .setDialogView(editText)
                                                            .setButton1(
                                                                    R.string.ok,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {

                                                                            FileManagerDialog resourceDialog = (FileManagerDialog) dialog;
                                                                            EditText edit_name = (EditText) resourceDialog
                                                                                    .getView();
                                                                            File newFilePath = new File(
                                                                                    wrapper.getParentPath()
                                                                                            + "/"
                                                                                            + edit_name
                                                                                                    .getText());
                                                                            if (wrapper
                                                                                    .renameTo(newFilePath)) {
                                                                                searchFiles(keywords);
                                                                            }
                                                                            showFileList();
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                            .setButton2(
                                                                    R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                    break;
                                                }

                                                // 删除文件
                                                case 4:
                                                {
                                                    new FileManagerDialog.Builder(
                                                            SearchResultActivity.this)
                                                            .setDialogTitle(R.string.delete_title)
                                                            .setDialogMessage(
                                                                    R.string.delete_message)
                                                            .setButton1(
                                                                    R.string.ok,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            if (wrapper.delete()) {
                                                                                searchFiles(keywords);
                                                                            }
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                            .setButton2(
                                                                    R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                    break;
                                                }

                                                // 打开文件
                                                case 5:
                                                    if (wrapper.isDirectory()) {
                                                        currentFile = wrapper.getFile();
                                                        browseFile(currentFile);
                                                    } else {
                                                        ResourceUtils.openFile(
                                                                SearchResultActivity.this,
                                                                wrapper.getFile());
                                                    }
                                                    break;

                                                // 编辑文件
                                                case 6:
                                                    // The directory test is repeated here before
                                                    // ResourceUtils.editFile is called.
                                                    if (!wrapper.isDirectory()) {
                                                        ResourceUtils.editFile(
                                                                SearchResultActivity.this,
                                                                wrapper.getFile());
                                                    }
                                                    break;

                                                // 分享
                                                case 7:
                                                    shareFile(wrapper.getFile());
                                                    break;

                                                // 创建快捷方式
                                                case 8:
                                                    createShortCut(wrapper);
                                                    break;

                                                default:
                                                    break;
                                            }
                                            dialog.dismiss();
                                        }
                                    }).show();
                } else {
                    final ImageView image = (ImageView) itemView.findViewById(R.id.file_icon);
                    final String name = wrapper.getName();
                    // Other files get the shortest menu: open at 5, share at 6 and shortcut at 7.
                    new FileManagerDialog.Builder(SearchResultActivity.this).setDialogTitle(name)
                            .setDialogItems(R.array.other_file_operator,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                // 复制文件
                                                case 0:
                                                    Clipboard.clearClipboard();
                                                    image.setAlpha(0xff);
                                                    Clipboard.addCopyClipboard(wrapper.getFile());
                                                    break;

                                                // 剪切文件
                                                case 1:
                                                    Clipboard.clearClipboard();
                                                    image.setAlpha(0x69);
                                                    Clipboard.addCutClipboard(wrapper.getFile());
                                                    break;
                                                // 重命名文件
                                                case 3: {
                                                    EditText editText = new EditText(
                                                            SearchResultActivity.this);
                                                    editText.setText(name);

                                                    new FileManagerDialog.Builder(
                                                            SearchResultActivity.this)
                                                            .setDialogTitle(R.string.app_name)
                                                            .setDialogView(editText)
                                                            .setButton1(
                                                                    R.string.ok,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {

                                                                            FileManagerDialog resourceDialog = (FileManagerDialog) dialog;
                                                                            EditText edit_name = (EditText) resourceDialog
                                                                                    .getView();
                                                                            File newFilePath = new File(
                                                                                    wrapper.getParentPath()
                                                                                            + "/"
                                                                                            + edit_name
                                                                                                    .getText());
                                                                            if (wrapper
                                                                                    .renameTo(newFilePath)) {
                                                                                searchFiles(keywords);
                                                                            }
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                            .setButton2(
                                                                    R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                    break;
                                                }

                                                // 删除文件
                                                case 4:
                                                {
                                                    new FileManagerDialog.Builder(
                                                            SearchResultActivity.this)
                                                            .setDialogTitle(R.string.delete_title)
                                                            .setDialogMessage(
                                                                    R.string.delete_message)
                                                            .setButton1(
                                                                    R.string.ok,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            if (wrapper.delete()) {
                                                                                searchFiles(keywords);
                                                                            }
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                            .setButton2(
                                                                    R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {

                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    }).show();
                                                    break;
                                                }
                                                // 打开文件
                                                case 5:
                                                    if (wrapper.isDirectory()) {
                                                        currentFile = wrapper.getFile();
                                                        browseFile(currentFile);
                                                    } else {
                                                        ResourceUtils.openFile(
                                                                SearchResultActivity.this,
                                                                wrapper.getFile());
                                                    }
                                                    break;

                                                // 分享
                                                case 6:
                                                    shareFile(wrapper.getFile());
                                                    break;

                                                // 创建快捷方式
                                                case 7:
                                                    createShortCut(wrapper);
                                                    break;

                                                default:
                                                    break;
                                            }
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
                consumed = true;
            }

            // False only for the multi-mode menu. A menu shown for one item takes the press, so
            // no tap follows it.
            return consumed;
        }
    };

    /**
     * Only finishes the activity; there is no step up the folder tree here.
     */
    private void back() {
        finish();
    }

    private AdapterView.OnItemClickListener resourceGridClickListener = new AdapterView.OnItemClickListener() {

        // In multi mode a tap toggles the file's clipboard membership and redraws, so its check
        // mark and green text follow. Otherwise it opens a folder in place or hands a file to
        // ResourceUtils.openFile.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileWrapper wrapper = resourceAdapter.get(position);
            if (multiMode) {
                File file = wrapper.getFile();
                if (Clipboard.contain(file)) {
                    Clipboard.remove(file);
                } else {
                    Clipboard.addClipboard(file);
                }
                resourceAdapter.notifyDataSetChanged();
            } else {
                if (wrapper.isDirectory()) {
                    currentFile = wrapper.getFile();
                    browseFile(currentFile);
                } else {
                    ResourceUtils.openFile(SearchResultActivity.this, wrapper.getFile());
                }
            }
        }
    };

    public void onClick(View v) {
        // Home acts as refresh. It clears currentFile and reruns the stored search from
        // searchDirectory.
        if (v == btn_home) {
            ResourceUtils.toast(this, R.string.refresh);
            currentFile = null;
            searchFiles(keywords);
        } else if (v == btn_back) {
            if (multiMode) {
                // In multi mode this only sets the clipboard to cut and leaves multi mode through
                // cutFile; nothing moves on disk here.
                ResourceUtils.toast(this, R.string.cut);
                cutFile();
            } else {
                ResourceUtils.toast(this, R.string.back);
                back();
            }
        } else if (v == btn_multi) {
            startMulti();
        } else if (v == btn_search) {
            // In multi mode this button asks to delete every marked file.
            if (multiMode) {
                ResourceUtils.toast(this, R.string.delete);
                deleteFile();
            } else {
                onSearchRequested();
            }
        } else if (v == btn_paste) {
            // Outside multi mode the paste button has no action here.
            if (multiMode) {
                ResourceUtils.toast(this, R.string.copy);
                copyFile();
            }
        }
    }

    /**
     * Sets the clipboard type to copy and leaves multi mode while keeping the marked files, unlike
     * startMulti, which clears them. The redraw still removes the check marks, because cells are
     * highlighted only in multi mode.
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
     * Cut counterpart of copyFile; only the clipboard type differs.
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
     * On OK, multi mode ends first, then the marked files go into an array sized by
     * Clipboard.size() and on to DeleteAsyncTask; the clipboard itself is not cleared here. With
     * an empty clipboard the array is empty, the task reports false and the failure toast appears.
     */
    private void deleteFile() {
        new FileManagerDialog.Builder(this).setDialogTitle(R.string.delete_title).setDialogMessage(
                R.string.delete_message).setButton1(R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (multiMode) {
                            multiMode = !multiMode;
                            onMultiChange();
                        }
                        File[] files = new File[Clipboard.size()];
                        deleteDir(Clipboard.getClipboard().toArray(files));
                    }
                }).setButton2(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Must run after each multiMode flip. It picks icons and labels for three buttons, and the
     * label of the multi button, from the current flag, so calling it before the flip shows the
     * old mode.
     */
    private void onMultiChange() {
        if (multiMode) {
            btn_paste.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_copy, 0, 0);
            btn_back.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_cut, 0, 0);
            btn_search.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_delete, 0, 0);

            btn_paste.setText(R.string.copy);
            btn_back.setText(R.string.cut);
            btn_search.setText(R.string.delete);
            btn_multi.setText(R.string.cancel);
        } else {
            btn_paste.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_paste, 0, 0);
            btn_back.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_back, 0, 0);
            btn_search.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_search, 0, 0);

            btn_paste.setText(R.string.paste);
            btn_back.setText(R.string.back);
            btn_search.setText(R.string.search);
            btn_multi.setText(R.string.multi);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Grid adapter over a list of FileWrapper that the activity and tasks also read directly.
     * getView inflates a new view on every call and ignores convertView, so changes made to a cell
     * view, such as the dimmed icon, vanish on the next redraw. isThumbnail is likewise read as a
     * field from outside.
     */
    private final class ResourceGridAdapter extends BaseAdapter {

        int folderLayoutId;

        int fileLayoutId;

        LayoutInflater layoutInflater;

        List<FileWrapper> fileList;

        boolean isThumbnail = false;

        public ResourceGridAdapter(Context context, int folderLayoutId, int fileLayoutId) {
            this.folderLayoutId = folderLayoutId;
            this.fileLayoutId = fileLayoutId;
            layoutInflater = LayoutInflater.from(context);
            // Empty until setData, so getCount is 0 before the first result.
            fileList = new ArrayList<FileWrapper>(0);
        }

        /**
         * Typed form of getItem; an index outside the list throws IndexOutOfBoundsException.
         */
        public FileWrapper get(int position) {
            return fileList.get(position);
        }

        /**
         * The adapter keeps the given list itself, so later sorts of getData() reorder what the
         * grid shows.
         */
        public void setData(List<FileWrapper> fileList) {
            this.fileList = fileList;
        }

        public List<FileWrapper> getData() {
            return this.fileList;
        }

        /**
         * Read by getView on the next redraw, so a notifyDataSetChanged must follow for the change
         * to show.
         */
        public void setThumbnail(boolean isThumbnail) {
            this.isThumbnail = isThumbnail;
        }

        /**
         * Layout ids are read by getView on each call, so new ids apply from the next redraw.
         */
        public void setLayout(int folderLayoutId, int fileLayoutId) {
            this.folderLayoutId = folderLayoutId;
            this.fileLayoutId = fileLayoutId;
        }

        public int getCount() {
            return fileList.size();
        }

        public Object getItem(int position) {
            return fileList.get(position);
        }

        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is re-sorted.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            final FileWrapper file = fileList.get(position);
            // Folders and files use separate layouts. A cell is highlighted, with the green text
            // colour parsed from R.string.green_text and a checked icon, only when its file is in
            // the clipboard and multi mode is on, so marks kept after leaving multi mode are not
            // shown.
            if (file.isDirectory()) {
                // Inflating with a null parent means the layout root's own layout parameters are
                // not applied.
                view = layoutInflater.inflate(folderLayoutId, null);
                CheckImageView folder_icon = (CheckImageView) view.findViewById(R.id.folder_icon);
                TextView folder_name = (TextView) view.findViewById(R.id.folder_name);
                folder_name.setText(file.getName());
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
                // Every branch uses getFileIcon with the current flag. LoadImageVideoTask stores
                // decoded icons on the wrapper with setFileIcon and then redraws, which is how
                // thumbnails reach this cell.
                if (isThumbnail) {
                    if (file.isImage()) {
                        file_icon.setImageDrawable(file.getFileIcon(isThumbnail));
                    } else if (file.isVideo()) {
                        file_icon.setImageDrawable(file.getFileIcon(isThumbnail));
                    } else {
                        file_icon.setImageDrawable(file.getFileIcon(isThumbnail));
                    }
                } else {
                    file_icon.setImageDrawable(file.getFileIcon(isThumbnail));
                }
                file_type.setText(file.getFileType());
            }
            return view;
        }
    }

    /**
     * Lists the open folder: shows a progress dialog, reads currentFile's entries on a background
     * thread, then replaces the adapter list.
     */
    private class LoadFileTask extends AsyncTask<Void, Void, List<FileWrapper>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // R.string.home is only the managed dialog id, later looked up by getProgressDialog
            // and closed by dismissDialog.
            showDialog(R.string.home);
            resourceGrid.setSelection(0);
        }

        @Override
        protected List<FileWrapper> doInBackground(Void... params) {
            // currentFile is read again on the background thread. If it is gone or not a
            // directory, null comes back and the adapter keeps its old list. Entries are wrapped
            // in listing order, with no sort and no hidden-file filter.
            if (null != currentFile && currentFile.exists() && currentFile.isDirectory()) {
                List<FileWrapper> list = new ArrayList<FileWrapper>();
                File[] files = currentFile.listFiles();
                for (File file : files) {
                    list.add(new FileWrapper(SearchResultActivity.this, file));
                }
                return list;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<FileWrapper> result) {
            super.onPostExecute(result);
            if (null != result) {
                resourceAdapter.setData(result);
                resourceAdapter.notifyDataSetChanged();

            }

            // Thumbnails are reloaded for the new list when thumbnail view is on.
            if (resourceAdapter.isThumbnail) {
                new LoadImageVideoTask().execute();
            }

            Dialog dialog = getProgressDialog(R.string.home);
            // dismissDialog throws when the id was never shown through showDialog, so it is called
            // only for a dialog that exists and is showing.
            if (dialog != null && dialog.isShowing()) {
                dismissDialog(R.string.home);
            }
        }

    }

    /**
     * Decodes thumbnails for the images and videos in the adapter's list on a background thread,
     * stores each icon on its FileWrapper and redraws the grid after every one.
     */
    private class LoadImageVideoTask extends AsyncTask<Void, Void, Void> {
        // Taken on the UI thread, so a sort or a new search there leaves this walk alone.
        private final List<FileWrapper> files = new ArrayList<FileWrapper>(resourceAdapter.fileList);

        @Override
        protected Void doInBackground(Void... params) {
            // Re-read here, so switching back to list view before the task starts skips all
            // decoding; once the loop has begun it runs to the end.
            if (resourceAdapter.isThumbnail) {
                for (FileWrapper file : files) {
                    if (file.isImage()) {
                        // Two passes: the first reads only the dimensions, computeSampleSize turns
                        // them into a downsampling factor for a target of 180*180 = 32,400 pixels
                        // with -1 as its second argument, and the second pass decodes at that
                        // scale.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPath(), options);
                        options.inSampleSize = computeSampleSize(options, -1, 180 * 180);
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap;
                        Bitmap source = null;
                        // A decode that runs out of memory leaves source null, and the default image
                        // icon is used instead.
                        try {
                            source = BitmapFactory.decodeFile(file.getPath(), options);
                        } catch (OutOfMemoryError error) {
                            error.printStackTrace();
                        }
                        
                        if (null != source) {
                            // Images pass no overlay (null) while videos pass a play overlay; both
                            // are scaled by resetImage with the values 130 and 48.
                            bitmap = ResourceUtils.resetImage(source, null, 130, 48);
                            // source is recycled right after resetImage, so the icon must come from
                            // resetImage's returned bitmap and never from source.
                            source.recycle();
                            file.setFileIcon(new BitmapDrawable(bitmap));
                        } else {
                            file.setFileIcon(getResources().getDrawable(R.drawable.image_default_48x48));
                        }

                        // Each icon triggers onProgressUpdate on the UI thread, so thumbnails
                        // appear one at a time instead of all at the end.
                        publishProgress();
                    } else if (file.isVideo()) {
                        Bitmap source = ResourceUtils.createVideoThumbnail(file.getPath());
                        if (null != source) {
                            // The overlay bitmap is decoded again for every video file that yields
                            // a thumbnail.
                            Bitmap playBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_gallery_video_overlay);
                            Bitmap bitmap = ResourceUtils.resetImage(source, playBitmap, 130, 48);
                            source.recycle();
                            file.setFileIcon(new BitmapDrawable(bitmap));
                        } else {
                            file.setFileIcon(getResources().getDrawable(
                                    R.drawable.ic_missing_thumbnail_video));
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
     * Runs searchFileList off the UI thread behind a progress dialog, then sorts by name, installs
     * the list, refreshes the header and starts thumbnail loading if needed.
     */
    public class SearchAsyncTask extends AsyncTask<String, Void, List<FileWrapper>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // R.string.delete_title serves only as the dialog id here.
            showDialog(R.string.delete_title);
        }

        @Override
        protected List<FileWrapper> doInBackground(String... params) {
            List<FileWrapper> list = null;
            if (null != params && params.length > 0) {
                String keyword = params[0];
                list = searchFileList(keyword);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<FileWrapper> result) {
            super.onPostExecute(result);
            if (null != result) {
                // Fresh results always get name order, whatever sortMode holds.
                Collections.sort(result, nameComparator);
                resourceAdapter.setData(result);
                resourceAdapter.notifyDataSetChanged();
            }
            // The header is updated even when result is null, with the keywords formatted into the
            // R.string.search_keywords text.
            file_path.setText(getString(R.string.search_keywords, keywords));

            Dialog dialog = getProgressDialog(R.string.delete_title);
            if (dialog != null && dialog.isShowing()) {
                dismissDialog(R.string.delete_title);
            }

            // Thumbnail loading starts after the progress dialog closes and covers the newly
            // installed list.
            if (resourceAdapter.isThumbnail) {
                new LoadImageVideoTask().execute();
            }
        }
    }

    /**
     * Deletes the given files and folders in the background behind a cancellable progress dialog,
     * then reruns the search on success.
     */
    public class DeleteAsyncTask extends AsyncTask<File, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(R.string.document);
            // Cancelling the dialog runs the inherited onCancelListener, while the delete loop
            // polls cancelProcess between files.
            getProgressDialog(R.string.document).setOnCancelListener(onCancelListener);
        }

        @Override
        protected Boolean doInBackground(File... params) {
            boolean refresh = false;
            if (null != params && params.length > 0) {
                for (File source : params) {
                    // OR of the entry results: true when any top-level entry reports true.
                    // Example: [a, b] with a failing and b succeeding gives true, so the search
                    // reruns and the success toast shows.
                    refresh |= delFileDir(source);
                }
            }
            return refresh;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                searchFiles(keywords);
                ResourceUtils.toast(SearchResultActivity.this, R.string.delete_success);
            } else {
                ResourceUtils.toast(SearchResultActivity.this, R.string.delete_unsuccess);
            }
            // Reset only after the background work has ended, so the next operation does not start
            // already cancelled.
            cancelProcess = false;
            Dialog dialog = getProgressDialog(R.string.document);
            if (dialog != null && dialog.isShowing()) {
                dismissDialog(R.string.document);
            }
        }

    }

    /**
     * Copies mixed SMB and local sources into currentFile, which must be a folder opened in this
     * activity. Entries are told apart with instanceof, and any other type is ignored.
     */
    public class CopyAsyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(R.string.username);
            getProgressDialog(R.string.username).setOnCancelListener(onCancelListener);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refresh = false;
            if (null != params && params.length > 0) {
                for (Object source : params) {
                    if (source instanceof SmbFile) {
                        SmbFile sourceSmbFile = (SmbFile) source;
                        try {
                            // SmbFile.isDirectory may throw SmbException; that entry is then
                            // skipped with its stack trace printed, and the remaining entries
                            // still run.
                            if (sourceSmbFile.isDirectory()) {
                                refresh |= copyFolder(sourceSmbFile, currentFile);
                            } else if (sourceSmbFile.isFile()) {
                                refresh |= copyFile(sourceSmbFile, currentFile, true);
                            }
                        } catch (SmbException e) {
                            e.printStackTrace();
                        }
                    } else if (source instanceof File) {
                        File sourceFile = (File) source;
                        // Entries that are neither a directory nor a regular file are skipped.
                        if (sourceFile.isDirectory()) {
                            refresh |= copyFolder(sourceFile, currentFile);
                        } else if (sourceFile.isFile()) {
                            refresh |= copyFile(sourceFile, currentFile, true);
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
                // Success relists the open folder through showFileList; failure shows only the
                // failure toast.
                showFileList();
                ResourceUtils.toast(SearchResultActivity.this, R.string.copy_file_success);
            } else {
                ResourceUtils.toast(SearchResultActivity.this, R.string.copy_file_unsuccess);
            }
            cancelProcess = false;
            Dialog dialog = getProgressDialog(R.string.username);
            if (dialog != null && dialog.isShowing()) {
                dismissDialog(R.string.username);
            }
        }

    }

    /**
     * Moves sources into currentFile like CopyAsyncTask copies them, except that anything not a
     * directory goes to cutFile, not only regular files.
     */
    public class CutAsyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(R.string.password);
            getProgressDialog(R.string.password).setOnCancelListener(onCancelListener);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refresh = false;
            if (null != params && params.length > 0) {
                for (Object source : params) {
                    if (source instanceof SmbFile) {
                        SmbFile sourceSmbFile = (SmbFile) source;
                        try {
                            if (sourceSmbFile.isDirectory()) {
                                refresh |= cutFolder(sourceSmbFile, currentFile);
                            } else {
                                refresh |= cutFile(sourceSmbFile, currentFile);
                            }
                        } catch (SmbException e) {
                            e.printStackTrace();
                        }
                    } else if (source instanceof File) {
                        File sourceFile = (File) source;
                        if (sourceFile.isDirectory()) {
                            refresh |= cutFolder(sourceFile, currentFile);
                        } else {
                            refresh |= cutFile(sourceFile, currentFile);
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
                showFileList();
                ResourceUtils.toast(SearchResultActivity.this, R.string.cut_file_success);
            } else {
                ResourceUtils.toast(SearchResultActivity.this, R.string.cut_file_unsuccess);
            }
            cancelProcess = false;
            Dialog dialog = getProgressDialog(R.string.password);
            if (dialog != null && dialog.isShowing()) {
                dismissDialog(R.string.password);
            }
        }

    }

    /**
     * Sets the device wallpaper from an image file on a background thread behind a progress dialog
     * and reports the outcome by toast.
     */
    public class SetWallpaperAsyncTask extends AsyncTask<File, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(R.string.cancel);
        }

        @Override
        protected Boolean doInBackground(File... params) {
            if (null != params && params.length > 0) {
                File source = params[0];
                try {
                    FileInputStream input = new FileInputStream(source);
                    try {
                        // With an InputStream argument this resolves to the framework's
                        // setWallpaper(InputStream), not the activity's private
                        // setWallpaper(FileWrapper). The finally block closes the stream even when
                        // that call throws.
                        setWallpaper(input);
                    } finally {
                        input.close();
                    }
                    // true only when opening, setting and closing all finished without an
                    // exception.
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
            if (result) {
                ResourceUtils.toast(SearchResultActivity.this, R.string.set_wallpaper_successfully);
            } else {
                ResourceUtils.toast(SearchResultActivity.this, R.string.set_wallpaper_unsuccessfully);
            }
            Dialog dialog = getProgressDialog(R.string.cancel);
            if (dialog != null && dialog.isShowing()) {
                dismissDialog(R.string.cancel);
            }
        }

    }
}
