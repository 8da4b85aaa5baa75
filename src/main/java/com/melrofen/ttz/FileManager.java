/*
 * Gives the app's image folder, ttz under the shared public Pictures directory, creating it on
 * demand, and new .jpg files in it named by a random UUID.
 */
package com.melrofen.ttz;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

public class FileManager {
    /**
     * 图片保存目录，在外部存储上，媒体扫描后可在图库中看到
     */
    public static String getImageCacheDirPath(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ttz");
        // mkdirs also creates missing parents and does nothing when the folder already exists, so
        // each call can run it.
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * 图片目录中一个新的、不重名的图片文件
     */
    public static File getImgFile(Context context) {
        return new File(getImageCacheDirPath(context), UUID.randomUUID() + ".jpg");
    }
}
