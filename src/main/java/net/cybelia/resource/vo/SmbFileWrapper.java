package net.cybelia.resource.vo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import java.io.Serializable;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import net.cybelia.resource.R;
import net.cybelia.resource.util.ResourceUtils;

/**
 * Wraps an SmbFile with display helpers for the listing. Most methods catch SmbException, print it
 * and return a fallback value instead of throwing.
 */
public class SmbFileWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private SmbFile file;
	/**
	 * Stays 0 unless set by the three-argument constructor or setLevel.
	 */
	private int level = 0;
	private Context mContext;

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
	 * Name shown in the list. Directory names lose their trailing slash, and an APK shows its
	 * package label. If the server query fails, the raw name is used.
	 */
	public String getName() {

		try {
			if (this.file.isDirectory()) {
				String tmp = this.file.getName();
				if (tmp != null && tmp.endsWith("/"))
					return this.file.getName().substring(0,
							this.file.getName().length() - 1);
			} else if ((getPostfix() != null)
					&& (getPostfix().trim().equalsIgnoreCase("apk"))) {
				// For APK files, show the package's label instead of the file name
				return ResourceUtils.getUninstallAPKIcon(
						this.mContext, this.file.getPath()).name;
			}
		} catch (SmbException e) {
			e.printStackTrace();
		}

		// Reached for plain files, for directories without a trailing slash, and after an
		// SmbException.
		return this.file.getName();
	}

	public SmbFile getFile() {
		return this.file;
	}

	public String getPath() {
		return this.file.toString();
	}

	/**
	 * Unlike getName, this returns the raw name: directories keep the trailing slash and an APK
	 * keeps its file name.
	 */
	@Override
	public String toString() {
		return this.file.getName();
	}

	/**
	 * A failed query reports false, so that entry is treated as a plain file by every check below.
	 */
	public boolean isDirectory() {
		boolean flag = false;
		try {
			flag = this.file.isDirectory();
		} catch (SmbException localSmbException) {
			localSmbException.printStackTrace();
		}
		return flag;
	}

	public boolean isImage() {
		if (!isDirectory()) {
			if (getPostfix() != null) {
				String str = getPostfix().trim();
				if ((str.equalsIgnoreCase("bmp"))
						|| (str.equalsIgnoreCase("jpg"))
						|| (str.equalsIgnoreCase("gif"))
						|| (str.equalsIgnoreCase("png"))
						|| (str.equalsIgnoreCase("jpeg")))
					return true;
			}
		}
		return false;
	}

	public boolean isTXT() {
		if ((!isDirectory()) && (getPostfix() != null)) {
			String str = getPostfix().trim();
			if (str.equalsIgnoreCase("txt"))
				return true;
		}
		return false;
	}

	/**
	 * delete, renameTo and mkdir give the caller no sign of failure, because the exception is only
	 * printed.
	 */
	public void delete() {
		try {
			this.file.delete();
		} catch (SmbException localSmbException) {
			localSmbException.printStackTrace();
		}
	}

	public void renameTo(SmbFile paramSmbFile) {
		try {
			this.file.renameTo(paramSmbFile);
		} catch (SmbException localSmbException) {
			localSmbException.printStackTrace();
		}
	}

	public void mkdir() {
		try {
			this.file.mkdir();
		} catch (SmbException localSmbException) {
			localSmbException.printStackTrace();
		}
	}

	public String getParentPath() {
		return this.file.getParent();
	}

	/**
	 * Returns the text after the last dot with its case kept, so "a.tar.GZ" gives "GZ".
	 * Directories and names with no dot give null. Each call queries isDirectory again.
	 */
	public String getPostfix() {
		String str1 = null;
		if (!isDirectory()) {
			String str2 = this.file.getName();
			if (str2.lastIndexOf(".") != -1)
				str1 = str2.substring(1 + str2.lastIndexOf("."));
		}
		return str1;
	}

	/**
	 * For example, "notes.txt" gives "TXT " followed by the localized document string. Directories
	 * give null.
	 */
	public String getFileType() {
		String str = null;
		if (!isDirectory()) {
			str = this.mContext.getResources().getString(R.string.document);
			if (getPostfix() != null)
				str = new StringBuilder(String.valueOf(getPostfix()
						.toUpperCase())).append(" ").append(str).toString();
		}
		return str;
	}

	/**
	 * Extensions are trimmed and compared without regard to case. Directories, names without a dot
	 * and unknown extensions all get file_default.
	 */
	public Drawable getFileIcon() {
		Drawable obj = null;

		if (!isDirectory()) {
			if (getPostfix() != null) {
				String str = getPostfix().trim();
				if (str.equalsIgnoreCase("txt"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_txt);
				else if (str.equalsIgnoreCase("doc"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_doc);
				else if (str.equalsIgnoreCase("xls"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_xls);
				else if (str.equalsIgnoreCase("ppt"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_ppt);
				else if (str.equalsIgnoreCase("pdf"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_pdf);
				else if (str.equalsIgnoreCase("3gp"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_3gp);
				else if (str.equalsIgnoreCase("mp4"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_mp4);
				else if (str.equalsIgnoreCase("mp3"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_mp3);
				else if (str.equalsIgnoreCase("rar"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_rar);
				else if (str.equalsIgnoreCase("zip"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_zip);
				else if (str.equalsIgnoreCase("bmp"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_bmp);
				else if (str.equalsIgnoreCase("jpg"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_jpg);
				else if (str.equalsIgnoreCase("gif"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_gif);
				else if (str.equalsIgnoreCase("png"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_png);
				else if (str.equalsIgnoreCase("java"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_source_java);
				else if (str.equalsIgnoreCase("c"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_source_c);
				else if (str.equalsIgnoreCase("avi"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_avi);
				else if (str.equalsIgnoreCase("css"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_css);
				else if ((str.equalsIgnoreCase("html"))
						|| (str.equalsIgnoreCase("htm")))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_html);
				else if (str.equalsIgnoreCase("mov"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_mov);
				else if (str.equalsIgnoreCase("php"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_php);
				else if (str.equalsIgnoreCase("cpp"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_source_cpp);
				else if (str.equalsIgnoreCase("xml"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_xml);
				else if (str.equalsIgnoreCase("jar"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_jar);
				else if (str.equalsIgnoreCase("js"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_js);
				else if (str.equalsIgnoreCase("cs"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_csharp);
				else if (str.equalsIgnoreCase("wav"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_wav);
				else if (str.equalsIgnoreCase("apk")) {
					// APK files use the icon embedded in the package
					obj = ResourceUtils.getUninstallAPKIcon(
							this.mContext, this.file.getPath()).icon;
				} else if (str.equalsIgnoreCase("jpeg"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_jpeg);
				else if (str.equalsIgnoreCase("flv"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_flv);
				else if (str.equalsIgnoreCase("wma"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_wma);
				else if (str.equalsIgnoreCase("vcf"))
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_vcf);
				else
					obj = this.mContext.getResources().getDrawable(
							R.drawable.file_default);
			} else {
				obj = this.mContext.getResources().getDrawable(
						R.drawable.file_default);
			}
		} else {
			obj = this.mContext.getResources().getDrawable(R.drawable.file_default);
		}
		return obj;
	}

	/**
	 * Directories give null. Files give their length as a human-readable size for this context,
	 * or null if the server query fails.
	 */
	public String getSize() {
		if (!isDirectory())
			try {
				return Formatter.formatFileSize(this.mContext,
						this.file.length());
			} catch (SmbException localSmbException) {
				localSmbException.printStackTrace();
			}
		return null;
	}
}
