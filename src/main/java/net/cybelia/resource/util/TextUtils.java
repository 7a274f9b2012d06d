/*
 * Splits a file into fixed-size byte pages, reads a page as GBK text, and overwrites a page in
 * place by shifting the rest of the file. The constructor derives the page size from the screen
 * area and stores it in a static field, so every instance uses the size set by the most recent
 * construction. Pages are numbered from 1, and page numbers above the count are clamped to the
 * last page. The file stays open for reading and writing until close is called.
 */
package net.cybelia.resource.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TextUtils {
    private RandomAccessFile mRandomAccessFile;
    /**
     * Page size in bytes; the 1024 default holds only until the first constructor call.
     */
    private static int MAX = 1024;
    public final static String encoding = "GBK";
    public int mPageCount = 0;
    private long mLenght = 0;

    public TextUtils(Context context, String path) {
        // If opening fails, the error is only printed and the fields keep their defaults.
        try {
            MAX = getPageSize(context);
            mRandomAccessFile = new RandomAccessFile(path, "rw");
            mLenght = mRandomAccessFile.length();
            // Integer division plus one: with MAX 750, a 3000-byte file gives 5 pages with the
            // last one empty, and a 3100-byte file also gives 5, the last holding 100 bytes.
            mPageCount = (int) (mLenght / MAX + 1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getStringByPage(int page) {
        if (page > this.mPageCount) {
            page = this.mPageCount;
        }
        long offset = MAX * (page - 1);
        int byteCount = MAX;
        // The last page holds only the bytes left after the full pages before it.
        if (page == this.mPageCount) {
            byteCount = (int) (this.mLenght - (MAX * (page - 1)));
        }
        String str = null;
        try {
            byte[] bytes = new byte[byteCount];
            this.mRandomAccessFile.seek(offset);
            this.mRandomAccessFile.read(bytes);
            str = new String(bytes, encoding);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 修改指定页面开始位置的内容
     * 
     * @param page 页码
     * @param values 新内容
     */
    public boolean saveStringToPage(int page, String values) {
        boolean saved = false;
        if (page > this.mPageCount) {
            page = this.mPageCount;
        }

        long offset = MAX * (page - 1);
        int oldCount = MAX;
        if (page == this.mPageCount) {
            oldCount = (int) (this.mLenght - (MAX * (page - 1)));
        }
        
        try {
            // 保存修改页的数据
            byte[] src = values.getBytes(encoding);
            long start = offset;
            long end = start + oldCount;
            long targetCount = src.length;// 新的长度
            // 把修改页的后面的数据全部读取出来
            this.mRandomAccessFile.seek(end);
            byte[] tail = new byte[(int) (mRandomAccessFile.length() - end)];
            this.mRandomAccessFile.read(tail);
            // 再把后面的数据写回去
            this.mRandomAccessFile.seek(start);
            this.mRandomAccessFile.write(src);
            this.mRandomAccessFile.write(tail);
            mLenght = mRandomAccessFile.length();
            mPageCount = (int) (mLenght / MAX + 1);
            // 把多余的位置补0
            if (targetCount < oldCount) {
                int c = (int) (oldCount - targetCount);
                for (int i = 0; i < c; i++) {
                    this.mRandomAccessFile.writeByte(0);
                }
            }
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    public void close() {
        try {
            this.mRandomAccessFile.close();
            this.mRandomAccessFile = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int getPageSize(Context context) {
        DisplayMetrics dm = ResourceUtils.getDisplayMetrics(context);
        // Screen pixels divided by 512; a 480 by 800 screen gives 384000 / 512 = 750 bytes per
        // page.
        return (dm.widthPixels * dm.heightPixels) / 512;
    }
}
