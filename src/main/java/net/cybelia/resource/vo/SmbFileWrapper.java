/*
 * Wraps a jcifs SmbFile on an SMB share with an Android Context and a nesting level, and turns the
 * remote entry into display data: a name, an extension, a type label, an icon, a size and image or
 * text flags. Most methods go through getPostfix, which calls isDirectory, and isDirectory asks
 * the server each time it runs. An SmbException from these queries is printed and swallowed, so a
 * failure shows up as false, null or a fallback value. getFileType, getFileIcon, getSize and the
 * APK branch of getName also need mContext to be set.
 */
package net.cybelia.resource.vo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import java.io.Serializable;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import net.cybelia.resource.R;
import net.cybelia.resource.util.ResourceUtils;

public class SmbFileWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private SmbFile file;
	/**
	 * Nothing in this class reads this value. It stays 0 unless the three-argument constructor or
	 * setLevel sets it.
	 */
	private int level = 0;
	private Context mContext;

	/**
	 * Leaves file and mContext null, and no setter fills file later. On such an instance only
	 * getLevel and setLevel work, because every other method dereferences file.
	 */
	public SmbFileWrapper() {
		super();
	}

	public SmbFileWrapper(Context mContext, SmbFile file) {
		super();
		this.file = file;
		this.mContext = mContext;
	}

	public SmbFileWrapper(Context mContext, SmbFile file, int level) {
		super();
		this.file = file;
		this.level = level;
		this.mContext = mContext;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return this.level;
	}

	/**
	 * Directory names arrive from jcifs with a trailing slash, so "docs/" becomes "docs". For an
	 * .apk file the label that ResourceUtils reads from the package is shown instead of the file
	 * name. Every other case falls through to the raw name at the bottom.
	 */
	public String getName() {

		try {
			if (this.file.isDirectory()) {
				String name = this.file.getName();
				// A directory name without a trailing slash is not returned here and falls through
				// to the raw name below.
				if (name != null && name.endsWith("/"))
					return this.file.getName().substring(0,
							this.file.getName().length() - 1);
			} else if ((getPostfix() != null)
					&& (getPostfix().trim().equalsIgnoreCase("apk"))) {
				// For APK files, show the package's label instead of the file name
				return ResourceUtils.getUninstallAPKIcon(
						this.mContext, this.file.getPath()).name;
			}
		} catch (SmbException e) {
			// If isDirectory throws, the raw name below is returned, with any trailing slash left
			// on.
			e.printStackTrace();
		}

		return this.file.getName();
	}

	public SmbFile getFile() {
		return this.file;
	}

	public String getPath() {
		// Gives SmbFile's own string form, which differs from getName as used by toString below.
		return this.file.toString();
	}

	@Override
	public String toString() {
		// Unlike getName, keeps the trailing slash on directories and ignores APK labels.
		return this.file.getName();
	}

	public boolean isDirectory() {
		// False is the fallback when the server query throws, so an entry that cannot be queried
		// is handled as a file by getPostfix and every method built on it.
		boolean directory = false;
		try {
			directory = this.file.isDirectory();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return directory;
	}

	/**
	 * Matches five extensions, ignoring case and surrounding spaces, so "Photo.JPG" gives postfix
	 * "JPG" and returns true. Directories and names without a dot give false.
	 */
	public boolean isImage() {
		if (!isDirectory()) {
			if (getPostfix() != null) {
				String postfix = getPostfix().trim();
				if (postfix.equalsIgnoreCase("bmp")
						|| postfix.equalsIgnoreCase("jpg")
						|| postfix.equalsIgnoreCase("gif")
						|| postfix.equalsIgnoreCase("png")
						|| postfix.equalsIgnoreCase("jpeg"))
					return true;
			}
		}
		return false;
	}

	public boolean isTXT() {
		// Same checks as isImage, but only "txt" matches.
		if (!isDirectory() && getPostfix() != null) {
			String postfix = getPostfix().trim();
			if (postfix.equalsIgnoreCase("txt"))
				return true;
		}
		return false;
	}

	/**
	 * delete, renameTo and mkdir all print and swallow SmbException, so callers get no sign that
	 * the operation failed.
	 */
	public void delete() {
		try {
			this.file.delete();
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}

	public void renameTo(SmbFile newPath) {
		try {
			this.file.renameTo(newPath);
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}

	public void mkdir() {
		try {
			this.file.mkdir();
		} catch (SmbException e) {
			e.printStackTrace();
		}
	}

	public String getParentPath() {
		return this.file.getParent();
	}

	/**
	 * Takes the text after the last dot: "archive.tar.gz" gives "gz" and ".hidden" gives "hidden".
	 * Directories and names with no dot give null, and callers must check for null before calling
	 * trim.
	 */
	public String getPostfix() {
		String postfix = null;
		if (!isDirectory()) {
			String name = this.file.getName();
			if (name.lastIndexOf(".") != -1)
				postfix = name.substring(1 + name.lastIndexOf("."));
		}
		return postfix;
	}

	/**
	 * For "report.pdf" this yields "PDF " followed by the document string resource. A file with no
	 * extension gets the resource string alone, and a directory gets null.
	 */
	public String getFileType() {
		String type = null;
		if (!isDirectory()) {
			type = this.mContext.getResources().getString(R.string.document);
			if (getPostfix() != null)
				type = new StringBuilder(getPostfix().toUpperCase())
						.append(" ").append(type).toString();
		}
		return type;
	}

	/**
	 * Compares the trimmed extension, ignoring case, against a fixed chain; "html" and "htm" share
	 * one icon. An unknown extension, a file with no extension and a directory all get
	 * file_default.
	 */
	public Drawable getFileIcon() {
		Drawable icon = null;

		if (!isDirectory()) {
			if (getPostfix() != null) {
				String postfix = getPostfix().trim();
				if (postfix.equalsIgnoreCase("txt"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_txt);
				else if (postfix.equalsIgnoreCase("doc"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_doc);
				else if (postfix.equalsIgnoreCase("xls"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_xls);
				else if (postfix.equalsIgnoreCase("ppt"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_ppt);
				else if (postfix.equalsIgnoreCase("pdf"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_pdf);
				else if (postfix.equalsIgnoreCase("3gp"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_3gp);
				else if (postfix.equalsIgnoreCase("mp4"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_mp4);
				else if (postfix.equalsIgnoreCase("mp3"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_mp3);
				else if (postfix.equalsIgnoreCase("rar"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_rar);
				else if (postfix.equalsIgnoreCase("zip"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_zip);
				else if (postfix.equalsIgnoreCase("bmp"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_bmp);
				else if (postfix.equalsIgnoreCase("jpg"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_jpg);
				else if (postfix.equalsIgnoreCase("gif"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_gif);
				else if (postfix.equalsIgnoreCase("png"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_png);
				else if (postfix.equalsIgnoreCase("java"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_source_java);
				else if (postfix.equalsIgnoreCase("c"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_source_c);
				else if (postfix.equalsIgnoreCase("avi"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_avi);
				else if (postfix.equalsIgnoreCase("css"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_css);
				else if ((postfix.equalsIgnoreCase("html"))
						|| (postfix.equalsIgnoreCase("htm")))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_html);
				else if (postfix.equalsIgnoreCase("mov"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_mov);
				else if (postfix.equalsIgnoreCase("php"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_php);
				else if (postfix.equalsIgnoreCase("cpp"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_source_cpp);
				else if (postfix.equalsIgnoreCase("xml"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_xml);
				else if (postfix.equalsIgnoreCase("jar"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_jar);
				else if (postfix.equalsIgnoreCase("js"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_js);
				else if (postfix.equalsIgnoreCase("cs"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_csharp);
				else if (postfix.equalsIgnoreCase("wav"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_wav);
				else if (postfix.equalsIgnoreCase("apk")) {
					// APK files use the icon embedded in the package
					icon = ResourceUtils.getUninstallAPKIcon(
							this.mContext, this.file.getPath()).icon;
				} else if (postfix.equalsIgnoreCase("jpeg"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_jpeg);
				else if (postfix.equalsIgnoreCase("flv"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_flv);
				else if (postfix.equalsIgnoreCase("wma"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_wma);
				else if (postfix.equalsIgnoreCase("vcf"))
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_vcf);
				else
					icon = this.mContext.getResources().getDrawable(
							R.drawable.file_default);
			} else {
				// Reached for files whose name has no dot.
				icon = this.mContext.getResources().getDrawable(
						R.drawable.file_default);
			}
		} else {
			icon = this.mContext.getResources().getDrawable(R.drawable.file_default);
		}
		return icon;
	}

	/**
	 * Directories give null. Files give their length as a human-readable size for this context,
	 * or null if the server query fails.
	 */
	public String getSize() {
		if (!isDirectory())
			try {
				// length() is another server query and can throw. The formatted unit text depends
				// on the context's locale.
				return Formatter.formatFileSize(this.mContext,
						this.file.length());
			} catch (SmbException e) {
				e.printStackTrace();
			}
		return null;
	}
}
