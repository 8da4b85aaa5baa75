/*
 * Decodes a base64 data URL into a bitmap on a background thread, writes it as a JPEG into the
 * image cache directory, and asks the media scanner to index it. Before writing, createFile and
 * createDirectory rebuild the parent chain and remove anything blocking the target path.
 * deleteFolder picks between deleteFile and the recursive deleteDirectory. The helpers report
 * failure by returning false, except createFile, which can also throw IOException.
 */
package com.melrofen.ttz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Base64ToBitmap {
    /**
     * Returns at once and gives the caller no result. The string is split on commas and the second
     * piece is decoded, so "data:image/png;base64,AAAA" decodes "AAAA". Input with no comma, or
     * with invalid base64, is dropped.
     */
    public static void getBitMapFromBase64(final String base64code) {
        Runnable stringToBitmap = new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                String[] b=base64code.split(",");
                byte[] decode;
                try {
                    decode = Base64.decode(b[1], Base64.DEFAULT);
                } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                    // 不是合法的base64 data URL，不保存
                    e.printStackTrace();
                    return;
                }
                // decodeByteArray yields null for bytes that are not an image, and saveBitmap then
                // returns false.
                bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                // Every call writes the same qrcode.jpg, replacing the previous one.
                String qrcodePath = FileManager.getImageCacheDirPath(MainActivity.getInstance())+ File.separator + "qrcode.jpg";
                saveBitmap(MainActivity.getInstance(), bitmap,qrcodePath, Bitmap.CompressFormat.JPEG, 100);
            }
        };
        new Thread(stringToBitmap).start();
    }
    /**
     * Returns compress's result, or false for a null bitmap, an unpreparable path or an I/O error;
     * the stream is closed in finally once opened.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (null == bitmap) {
            return false;
        }
        boolean result = false;
        FileOutputStream fos = null;
        Log.d("hehehe", "saveBitmap: "+path);
        try {
            if(!createFile(path)){
                return false;
            }
            fos = new FileOutputStream(path);
            result = bitmap.compress(format, quality, fos);
            fos.flush();

            // 保存图片后发送广播通知更新数据库
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(path);
            // Only a non-empty file is announced to the media scanner.
            if (file.exists() && file.length() > 0) {
                intent.setData(Uri.fromFile(file));
                context.sendBroadcast(intent);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Makes the parent a directory, then creates the file. If a file is already there, the answer
     * is just whether it is readable and writable. If a directory is there, it is deleted
     * recursively and the call repeats. The &= operators don't short-circuit, so later steps still
     * run after a failure, but false sticks.
     */
    public static boolean createFile(String path) throws IOException {
        boolean result = true;
        File file = new File(path);
        File parent = file.getParentFile();
        if(parent.exists()){
            if(!parent.isDirectory()){
                result &= deleteFolder(parent.getAbsolutePath());
                result &= createDirectory(parent.getAbsolutePath());
            }
        } else{
            result &= createDirectory(parent.getAbsolutePath());
        }
        if(!file.exists()){
            result &= file.createNewFile();
        } else {
            if(file.isFile()){
                return file.canRead() & file.canWrite();
            } else{
                result &= deleteFolder(file.getAbsolutePath());
                if(result){
                    result &= createFile(file.getAbsolutePath());
                }
            }
        }
        return result;
    }


    /**
     * A missing path counts as deleted.
     */
    public static boolean deleteFolder(String path) {
        File folder = new File(path);
        if(!folder.exists()){
            return true;
        }
        if(folder.isFile()){
            return deleteFile(path);
        } else {
            return deleteDirectory(path);
        }
    }


    /**
     * Recursion climbs until an existing parent is found, so with only /a present,
     * createDirectory("/a/b/c") makes /a/b, then /a/b/c.
     */
    public static boolean createDirectory(String path) {
        boolean result = true;
        File file = new File(path);
        File parent = file.getParentFile();
        if(parent.exists()){
            if(!parent.isDirectory()){
                result &= deleteFolder(parent.getAbsolutePath());
                result &= createDirectory(parent.getAbsolutePath());
            }
        } else{
            result &= createDirectory(parent.getAbsolutePath());
        }
        if(!file.exists()){
            result &= file.mkdirs();
        } else {
            if(file.isDirectory()){
                return file.canExecute() & file.canRead() & file.canWrite();
            } else{
                result &= deleteFolder(file.getAbsolutePath());
                if(result){
                    result &= createDirectory(file.getAbsolutePath());
                }
            }
        }
        return result;
    }



    /**
     * Directories yield false; deleteFolder handles those.
     */
    public static boolean deleteFile(String path){
        File mFile = new File(path);
        if(!mFile.exists()){
            return true;
        }
        if(mFile.isFile()){
            return mFile.delete();
        } else{
            return false;
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. The first failing
     * child stops the loop and the call returns false. A regular file at the path also yields
     * false.
     */
    public static boolean deleteDirectory(String filePath) {
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists()){
            return true;
        }
        if (!dirFile.isDirectory()) {
            return false;
        }
        boolean result = true;
        // A null listing (I/O error) and an empty directory both fall through to deleting the
        // directory directly.
        File[] files = dirFile.listFiles();
        if (files != null && files.length > 0) {
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        result = deleteFile(files[i].getAbsolutePath());
                    } else {
                        result = deleteDirectory(files[i].getAbsolutePath());
                    }
                    if (!result) {
                        break;
                    }
                }
            }
            if (!result) {
                return false;
            }
            return dirFile.delete();
        } else{
            return dirFile.delete();
        }

    }
}
