/*
 * Downloads a URL on the thread that runs it and streams the body into a caller-named file under
 * the external storage root. Only 200, 201 and 202 responses are accepted. The name must resolve
 * inside that root. Toasts through MainActivity's instance report the outcome.
 */
package com.melrofen.ttz;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadThread implements Runnable {
    private String dlUrl;
    private String dlName;
    /**
     * Set only after the whole body is copied; stays false on any exception.
     */
    private boolean downloaded;
    public DownLoadThread(String url, String name){
        this.dlUrl = url;
        this.dlName = name;
    }

    @Override
    public void run() {
        //下载文件到SD卡
        Log.e("HEHE", "开始下载~~~~~");
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        try{
            URL getUrl = new URL(dlUrl);
            HttpURLConnection con = (HttpURLConnection) getUrl.openConnection();
            con.setDoInput(true);
            con.setDoOutput(false);
            int responseCode = con.getResponseCode();
            Log.e("hehe", "run: "+responseCode);
            if (responseCode != 200 && responseCode!=201 && responseCode!=202){
                throw new IOException("Server returned HTTP " + responseCode);
            }else {
                is = con.getInputStream();
            }
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                Log.e("HEHE", "SD卡可写");
                File sd = Environment.getExternalStorageDirectory();
                File file = new File(sd,dlName);
                // Canonical paths resolve "..", so a name like "../x" lands outside sd and is
                // rejected before any file is opened.
                if (!isInsideDir(sd, file)){
                    throw new IOException("Invalid file name: " + dlName);
                }
                fileOutputStream = new FileOutputStream(file);
            }else{
                Log.e("HEHE", "SD卡不存在或者不可读写");
            }
            byte[] bytes = new byte[1024];
            int len = 0;
            while ((len = is.read(bytes)) != -1){
                fileOutputStream.write(bytes,0,len);
            }
            downloaded = true;
        }catch (Exception e){
            e.printStackTrace();
            Util.toastMessage(MainActivity.getInstance(),"下载失败");
            return;
        }finally {
            if (is != null){
                try{
                    is.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null){
                try{
                    fileOutputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        Log.e("HEHE", "下载完毕~~~~");
        Util.toastMessage(MainActivity.getInstance(),"下载成功");
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * The trailing separator keeps a sibling such as /storage/emulated/01 from matching a base of
     * /storage/emulated/0.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
}
