/*
 * Wraps a File together with a Context and answers the questions a file list asks about it:
 * display name, kind of file, icon, size and visibility. It also passes delete, rename and mkdir
 * through to the file. Most checks start from getPostfix, which takes the text after the last dot
 * of a non-directory name, and then compare it case-insensitively against fixed extension lists.
 * The Context is used by getName for apk files, getFileType, getFileIcon(boolean) and getSize, so
 * those need a wrapper built with one. The level value is only stored and returned here.
 */
package net.cybelia.resource.vo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.File;
import java.io.Serializable;

import net.cybelia.resource.R;
import net.cybelia.resource.util.ResourceUtils;

public class FileWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructors or by deserialization; there is no setter, so the wrapped path
	 * stays fixed.
	 */
	private File file;
	// Neither can be serialized: a copy keeps the file and level alone.
	private transient Context mContext;
	/**
	 * Icon cache, written by setFileIcon and by every getFileIcon(boolean) call; see that method
	 * for when a stored value survives a call.
	 */
	private transient Drawable fileIcon;
	/**
	 * Caller-supplied value that survives serialization; this class only stores and returns it.
	 */
	private int level = 0;

	/**
	 * Leaves file and context null, so any method that dereferences file throws
	 * NullPointerException on such an instance.
	 */
	public FileWrapper() {}

	public FileWrapper(Context _context, File _file) {
		file = _file;
		mContext = _context;
	}

	public FileWrapper(Context _context, File _file, int _level) {
		file = _file;
		level = _level;
		mContext = _context;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		// An apk is shown under the name taken from the .name field of what
		// ResourceUtils.getUninstallAPKIcon returns for its path, which needs mContext. Every
		// other entry, directories included, shows its plain file name with extension.
		if(!isDirectory() && getPostfix() != null && getPostfix().trim().equalsIgnoreCase("apk")){
			return ResourceUtils.getUninstallAPKIcon(mContext, file.getPath()).name;
		}else{
			return file.getName();
		}
	}

	public File getFile() {
		return file;
	}

	public String getPath() {
		// Returns the path as the File holds it, so it is relative if the File was built from a
		// relative path.
		return file.toString();
	}

	public String toString() {
		return file.getName();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isImage() {
		// Only five extensions count, trimmed and compared ignoring case: "photo.JPG" yields "JPG"
		// and is an image, while "a.tar.gz" yields "gz" and is not.
		if (!isDirectory() && getPostfix() != null) {
			String postfix = getPostfix().trim();
			if (postfix.equalsIgnoreCase("bmp")
					|| postfix.equalsIgnoreCase("jpg")
					|| postfix.equalsIgnoreCase("gif")
					|| postfix.equalsIgnoreCase("png")
					|| postfix.equalsIgnoreCase("jpeg")) {
				return true;
			}
		}
		return false;
	}

	public boolean isVideo() {
		if (!isDirectory() && (getPostfix() != null)) {
			String postfix = getPostfix().trim();
			// Only 3gp and mp4 count here, although getFileIcon also has icons for avi, mov and
			// flv.
			if (postfix.equalsIgnoreCase("3gp")
					|| postfix.equalsIgnoreCase("mp4")) {
				return true;
			}
		}
		return false;
	}

	public boolean isTXT() {
		if (!isDirectory() && getPostfix() != null
				&& getPostfix().trim().equalsIgnoreCase("txt")) {
			return true;
		}
		return false;
	}

	public boolean isVisibility() {
		final String name = file.getName();
		// A leading dot marks a hidden entry, so ".nomedia" returns false; an empty name counts as
		// visible.
		if (TextUtils.isEmpty(name) || !name.startsWith(".")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean delete() {
		return file.delete();
	}

	public boolean renameTo(File newPath) {
		return file.renameTo(newPath);
	}

	public void mkdir() {
		// The boolean from File.mkdir is dropped, so the caller cannot tell whether the directory
		// was created.
		file.mkdir();
	}

	public String getParentPath() {
		// Null when the path has no parent part, for example a bare relative name.
		return file.getParent();
	}

	public String getPostfix() {
		String postfix = null;
		// Directories never have a postfix, so a folder named "v1.2" gives null.
		if (!isDirectory()) {
			final String name = file.getName();
			// Traced: "notes.txt" gives "txt", "Makefile" gives null, ".bashrc" gives "bashrc",
			// and "file." gives an empty string, which passes the callers' null checks but matches
			// no extension.
			if (name.lastIndexOf(".") != -1) {
				postfix = name.substring(name.lastIndexOf(".") + 1);
			}
		}
		return postfix;
	}

	public String getFileType() {
		String type = null;
		if (!isDirectory()) {
			// Needs mContext; directories return null without touching it.
			type = mContext.getResources().getString(R.string.document);
			if (getPostfix() != null) {
				// For "report.pdf" the result is "PDF", a space and the localized document string;
				// with no extension it is that string alone. Unlike the other checks the postfix
				// is not trimmed here, and toUpperCase uses the default locale.
				type = new StringBuilder(getPostfix().toUpperCase()).append(
						" ").append(type).toString();
			}
		}
		return type;
	}

	public void setFileIcon(Drawable drawable){
		// A value stored here is kept only by getFileIcon(true) for the image and video
		// extensions; every other call overwrites it.
		fileIcon = drawable;
	}

	/**
	 * 此处设置文件缩略图资源,用以满足按列表浏览时，对文件类型的查看,也可按照自己的要求设定缩略图
	 */
	public Drawable getFileIcon(boolean isThumbnail) {
		// Each call recomputes the icon, stores it in fileIcon and returns it. For bmp, jpg, gif,
		// png, jpeg, 3gp and mp4 with isThumbnail true, an icon that is already set is returned
		// unchanged, and the loading drawable is used only when none is set. That placeholder is
		// then cached, so later true calls keep returning it until setFileIcon replaces it. With
		// isThumbnail false the static type icon replaces whatever was stored. Directories and
		// names without an extension get file_default here, not the folder icon.
		if (!isDirectory()) {
			if (getPostfix() != null) {
				String postfix = getPostfix().trim();
				if (postfix.equalsIgnoreCase("txt")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_txt);
				} else if (postfix.equalsIgnoreCase("doc")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_doc);
				} else if (postfix.equalsIgnoreCase("xls")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_xls);
				} else if (postfix.equalsIgnoreCase("ppt")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_ppt);
				} else if (postfix.equalsIgnoreCase("pdf")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_pdf);
				} else if (postfix.equalsIgnoreCase("3gp")) {
					if (isThumbnail) {
						if (fileIcon == null) {
							fileIcon = mContext.getResources().getDrawable(
									R.drawable.loading);
						}
					} else {
						fileIcon = mContext.getResources().getDrawable(
								R.drawable.file_3gp);
					}
				} else if (postfix.equalsIgnoreCase("mp4")) {
					if (isThumbnail) {
						if (fileIcon == null) {
							fileIcon = mContext.getResources().getDrawable(
									R.drawable.loading);
						}
					} else {
						fileIcon = mContext.getResources().getDrawable(
								R.drawable.file_mp4);
					}
				} else if (postfix.equalsIgnoreCase("mp3")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_mp3);
				} else if (postfix.equalsIgnoreCase("rar")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_rar);
				} else if (postfix.equalsIgnoreCase("zip")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_zip);
				} else if (postfix.equalsIgnoreCase("bmp")) {
					if (isThumbnail) {
						if (fileIcon == null) {
							fileIcon = mContext.getResources().getDrawable(
									R.drawable.loading);
						}
					} else {
						fileIcon = mContext.getResources().getDrawable(
								R.drawable.file_bmp);
					}
				} else if (postfix.equalsIgnoreCase("jpg")) {
					if (isThumbnail) {
						if (fileIcon == null) {
							fileIcon = mContext.getResources().getDrawable(
									R.drawable.loading);
						}
					} else {
						fileIcon = mContext.getResources().getDrawable(
								R.drawable.file_jpg);
					}
				} else if (postfix.equalsIgnoreCase("gif")) {
					if (isThumbnail) {
						if (fileIcon == null) {
							fileIcon = mContext.getResources().getDrawable(
									R.drawable.loading);
						}
					} else {
						fileIcon = mContext.getResources().getDrawable(
								R.drawable.file_gif);
					}
				} else if (postfix.equalsIgnoreCase("png")) {
					if (isThumbnail) {
						if (fileIcon == null) {
							fileIcon = mContext.getResources().getDrawable(
									R.drawable.loading);
						}
					} else {
						fileIcon = mContext.getResources().getDrawable(
								R.drawable.file_png);
					}
				} else if (postfix.equalsIgnoreCase("jpeg")) {
					if (isThumbnail) {
						if (fileIcon == null) {
							fileIcon = mContext.getResources().getDrawable(
									R.drawable.loading);
						}
					} else {
						fileIcon = mContext.getResources().getDrawable(
								R.drawable.file_jpeg);
					}
				} else if (postfix.equalsIgnoreCase("java")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_source_java);
				} else if (postfix.equalsIgnoreCase("c")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_source_c);
				} else if (postfix.equalsIgnoreCase("avi")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_avi);
				} else if (postfix.equalsIgnoreCase("css")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_css);
				} else if (postfix.equalsIgnoreCase("html")
						|| postfix.equalsIgnoreCase("htm")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_html);
				} else if (postfix.equalsIgnoreCase("mov")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_mov);
				} else if (postfix.equalsIgnoreCase("php")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_php);
				} else if (postfix.equalsIgnoreCase("cpp")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_source_cpp);
				} else if (postfix.equalsIgnoreCase("xml")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_xml);
				} else if (postfix.equalsIgnoreCase("jar")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_jar);
				} else if (postfix.equalsIgnoreCase("js")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_js);
				} else if (postfix.equalsIgnoreCase("cs")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_csharp);
				} else if (postfix.equalsIgnoreCase("wav")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_wav);
				} else if (postfix.equalsIgnoreCase("apk")) {
					// The apk icon comes from the .icon field of the ResourceUtils lookup on the
					// file's path, not from a drawable resource.
					fileIcon = ResourceUtils
							.getUninstallAPKIcon(mContext, file.getPath()).icon;
				} else if (postfix.equalsIgnoreCase("flv")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_flv);
				} else if (postfix.equalsIgnoreCase("wma")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_wma);
				} else if (postfix.equalsIgnoreCase("vcf")) {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_vcf);
				} else {
					fileIcon = mContext.getResources().getDrawable(
							R.drawable.file_default);
				}
			} else {
				fileIcon = mContext.getResources().getDrawable(
						R.drawable.file_default);
			}
		} else {
			fileIcon = mContext.getResources().getDrawable(R.drawable.file_default);
		}
		return fileIcon;
	}

	public int getFileIcon() {
		// Returns only a resource id, so unlike getFileIcon(boolean) it needs no Context and
		// caches nothing. Every branch assigns an id, so the initial 0 is never returned.
		int drawableId = 0;
		if (!isDirectory()) {
			if (getPostfix() != null) {
				String postfix = getPostfix().trim();
				if (postfix.equalsIgnoreCase("txt")) {
					drawableId = R.drawable.file_txt;
				} else if (postfix.equalsIgnoreCase("doc")) {
					drawableId = R.drawable.file_doc;
				} else if (postfix.equalsIgnoreCase("xls")) {
					drawableId = R.drawable.file_xls;
				} else if (postfix.equalsIgnoreCase("ppt")) {
					drawableId = R.drawable.file_ppt;
				} else if (postfix.equalsIgnoreCase("pdf")) {
					drawableId = R.drawable.file_pdf;
				} else if (postfix.equalsIgnoreCase("3gp")) {
					drawableId = R.drawable.file_3gp;
				} else if (postfix.equalsIgnoreCase("mp4")) {
					drawableId = R.drawable.file_mp4;
				} else if (postfix.equalsIgnoreCase("mp3")) {
					drawableId = R.drawable.file_mp3;
				} else if (postfix.equalsIgnoreCase("rar")) {
					drawableId = R.drawable.file_rar;
				} else if (postfix.equalsIgnoreCase("zip")) {
					drawableId = R.drawable.file_zip;
				} else if (postfix.equalsIgnoreCase("bmp")) {
					drawableId = R.drawable.file_bmp;
				} else if (postfix.equalsIgnoreCase("jpg")) {
					drawableId = R.drawable.file_jpg;
				} else if (postfix.equalsIgnoreCase("gif")) {
					drawableId = R.drawable.file_gif;
				} else if (postfix.equalsIgnoreCase("png")) {
					drawableId = R.drawable.file_png;
				} else if (postfix.equalsIgnoreCase("jpeg")) {
					drawableId = R.drawable.file_jpeg;
				} else if (postfix.equalsIgnoreCase("java")) {
					drawableId = R.drawable.file_source_java;
				} else if (postfix.equalsIgnoreCase("c")) {
					drawableId = R.drawable.file_source_c;
				} else if (postfix.equalsIgnoreCase("avi")) {
					drawableId = R.drawable.file_avi;
				} else if (postfix.equalsIgnoreCase("css")) {
					drawableId = R.drawable.file_css;
				} else if (postfix.equalsIgnoreCase("html")
						|| postfix.equalsIgnoreCase("htm")) {
					drawableId = R.drawable.file_html;
				} else if (postfix.equalsIgnoreCase("mov")) {
					drawableId = R.drawable.file_mov;
				} else if (postfix.equalsIgnoreCase("php")) {
					drawableId = R.drawable.file_php;
				} else if (postfix.equalsIgnoreCase("cpp")) {
					drawableId = R.drawable.file_source_cpp;
				} else if (postfix.equalsIgnoreCase("xml")) {
					drawableId = R.drawable.file_xml;
				} else if (postfix.equalsIgnoreCase("jar")) {
					drawableId = R.drawable.file_jar;
				} else if (postfix.equalsIgnoreCase("js")) {
					drawableId = R.drawable.file_js;
				} else if (postfix.equalsIgnoreCase("cs")) {
					drawableId = R.drawable.file_csharp;
				} else if (postfix.equalsIgnoreCase("wav")) {
					drawableId = R.drawable.file_wav;
				} else if (postfix.equalsIgnoreCase("apk")) {
					// Uses the static file_apk resource, while the Drawable version asks
					// ResourceUtils instead.
					drawableId = R.drawable.file_apk;
				} else if (postfix.equalsIgnoreCase("flv")) {
					drawableId = R.drawable.file_flv;
				} else if (postfix.equalsIgnoreCase("wma")) {
					drawableId = R.drawable.file_wma;
				} else if (postfix.equalsIgnoreCase("vcf")) {
					drawableId = R.drawable.file_vcf;
				} else {
					drawableId = R.drawable.file_default;
				}
			} else {
				drawableId = R.drawable.file_default;
			}
		} else {
			// Directories get the folder icon here, whereas getFileIcon(boolean) gives them
			// file_default.
			drawableId = R.drawable.folder;
		}
		return drawableId;
	}

	public String getSize() {
		long len = 0;
		if (!isDirectory()) {
			len = file.length();
		} else {
			// A directory is sized by walking its whole tree through getDirSize.
			len = getDirSize(file);
		}
		// Formatter.formatFileSize turns the byte count into a short string with a unit, using
		// mContext for the locale.
		return Formatter.formatFileSize(mContext, len);
	}

	public static long getDirSize(File f) {
		long size = 0;
		// Null or non-directory input returns 0, so a plain file must be sized with length()
		// instead, as getSize does.
		if (null != f && f.isDirectory()) {
			File[] files = f.listFiles();
			// listFiles() returns null when the directory can't be read
			if (files != null) {
				for (File file : files) {
					// Entries that are neither files nor directories add nothing.
					if (file.isFile()) {
						size += file.length();
					} else if (file.isDirectory()) {
						// A subdirectory adds its own File.length() plus its contents, but the
						// starting directory's own length is not counted. Traced: a folder holding
						// a.txt of 100 bytes and sub/ holding b.txt of 50 bytes gives 100 +
						// length(sub) + 50.
						size += file.length();
						size += getDirSize(file);
					}
				}
			}
		}
		return size;
	}
}
