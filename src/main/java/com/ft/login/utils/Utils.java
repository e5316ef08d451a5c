/*
 * Static helpers for images, files, links, time strings, IPv4 text and the foreground process.
 * Large images go through one chain: zipImageFile checks the size, getImage decodes a down-sampled
 * bitmap, compressImage lowers JPEG quality until the bitmap fits, and saveFile writes the result
 * under the app's external cache directory. The link helpers build ACTION_VIEW intents.
 * openAppOrWebsite and openInBrowser fall back step by step when no activity can handle the
 * intent. None of the methods keep state between calls.
 */
package com.ft.login.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.ft.login.R;
import com.github.shadowsocks.utils.MD5Utils;
import com.github.shadowsocks.utils.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class Utils {
    /**
     * Returns the text after the last slash, for example "a/b/c.png" gives "c.png". A null or
     * empty URL gives "".
     */
    public static String getImageName(String imgUrl) {
        if (imgUrl != null && !imgUrl.equals("")) {
            String[] urls = imgUrl.split("/");
            return urls[urls.length - 1];
        }
        return "";
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        deleteFile(file);
    }

    /**
     * Only the contents of a directory are removed, and the directory passed in stays. Each
     * subdirectory is emptied by the recursive call and then deleted. Every exception is
     * swallowed.
     */
    public static void deleteFile(File file) {
        try {
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    deleteFile(f);  // 递归调用，删除目录树下的所有文件
                    f.delete();     // 删除空目录
                }
            } else {
                file.delete();      // 删除文件
            }
        } catch (Exception e) {
        }
    }

    public static File zipImageFile(Context activity, File file, String folderName){
        // Files under 2 MiB (2,097,152 bytes) are returned unchanged. Larger ones are re-encoded
        // into folderName under the cache directory with the same file name, so the result can be
        // null if saveFile fails.
        if (file.length() < 1024 * 1024 * 2){
            return file;
        }else {
            Bitmap bitmap = getImage(file.getPath());
            return saveFile(activity,bitmap,folderName,file.getName());
        }
    }

    /**
     * path is resolved under the external cache directory. Only plain files directly inside it are
     * deleted, and subdirectories and their contents are left. A missing or empty directory just
     * logs.
     */
    public static void deleteFilesUnderDirectory(Context context,String path){
        File dir = context.getExternalCacheDir();
        File file = new File(dir,path);
        Log.e("cc_test", "deleteFilesUnderDirectory: "+file.getPath() );
        if (file.exists()&&!(file.listFiles().length==0)){
            File[] files = file.listFiles();
            for(int i=0;i<files.length;i++){
                if(!files[i].isDirectory()){
                    files[i].delete();
                }
            }
        }else {
            Log.e("cc_test", "deleteFilesUnderDirectory: directory exist: "+file.exists());
        }
    }

    /**
     * 用浏览器打开网址
     */
    public static boolean openInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {// 没有浏览器
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.tencent.mtt"));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastUtils.showShort(context.getString(R.string.download_browser));
            } catch (Exception e) {
                ToastUtils.showShort(context.getString(R.string.browser_error));
            }

            return false;
        }
    }

    /**
     * 打开App or 网页
     *
     * @param pkgName 跳转应用包名
     * @param url     跳转地址
     */
    public static void openAppOrWebsite(Context context, String pkgName, String url) {
        // A null or empty package name skips straight to the generic browser path. Any failure to
        // start the package-bound intent also falls back to it.
        if (null == pkgName || pkgName.isEmpty()) {
            openInBrowser(context, url);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setPackage(pkgName);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                openInBrowser(context, url);
            }
        }
    }

    /**
     * Decodes in two passes. The first pass reads only the dimensions, and the second decodes with
     * inSampleSize set from them.
     */
    public static android.graphics.Bitmap getImage(String srcPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读内容
        newOpts.inJustDecodeBounds = true;
        android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // The longer side is divided by its limit (480 wide, 800 high). For example, 1920x1080 is
        // wider than tall and 1920 > 480, so be = (int)(1920/480) = 4.
        if (w >= h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        // An image within bounds leaves be at 1; the guard also covers a zero ratio.
        if (be <= 0) {
            be = 1;
        }
        newOpts.inSampleSize = be;//设置缩放比例
        //重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
        bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        //压缩好比例大小后再进行质量压缩
        return compressImage(bitmap);
    }

    /**
     * Encodes at quality 100 first. While the JPEG exceeds 2048 KB it re-encodes at 90, 80 and so
     * on, then decodes the last encoding back into a new Bitmap.
     */
    public static android.graphics.Bitmap compressImage(android.graphics.Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 90;
        while (baos.toByteArray().length / 1024 > 2 * 1024) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * Creates folderName under the external cache directory if it is absent. Writes the bitmap as
     * JPEG at quality 80 and returns the file, or null on any exception. An existing file with the
     * same name is overwritten.
     */
    public static File saveFile(Context activity, android.graphics.Bitmap bm, String folderName, String fileName) {
        File dir = activity.getExternalCacheDir();
        File fFolder = new File(dir, folderName);
        if (!fFolder.exists()) {
            fFolder.mkdir();
        }
        File myCaptureFile = new File(fFolder, fileName);
        Log.e("cc_test", "saveFile: save zip file to:"+myCaptureFile.getPath() );
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile))) {
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            return myCaptureFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 比较两个时间
     */
    public static int compareTime(String s1, String s2) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Date.compareTo gives -1, 0 or 1 depending on whether s1 is earlier than, equal to or
            // later than s2. Both strings must match "yyyy-MM-dd HH:mm:ss".
            return df.parse(s1).compareTo(df.parse(s2));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // -2 marks a parse failure, so callers can tell it apart from the three comparison
        // results.
        return -2;
    }


    public static boolean adFileExists(Context activity) {
        // The cached ad image is named by the MD5 of its URL inside the "Ad" folder of the
        // external cache directory. This only checks that such a file exists.
        String imgName = MD5Utils.md5(AdPreference.getInstance(activity.getApplicationContext()).getAdPage().getImg_url());
        String localFilePath = activity.getExternalCacheDir() + "/Ad/" + imgName;
        File file = new File(localFilePath);
        return file.exists();
    }

    public static int getResource(Context context, String imageName) {
        // Returns 0 when no mipmap with that name exists in this package.
        return context.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
    }

    /**
     * 用默认浏览器打开超链接
     */
    public static void openWebForDefaultBrower(Context context, String url) {
        // No fallback here: if nothing can handle the URL, ActivityNotFoundException reaches the
        // caller.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static long ipv4ToInt32(String ip) {
        if (ip.isEmpty()){
            return 0;
        }
        long result = 0;
        String[] ipArr = ip.split("\\.");

        long v0, v1, v2, v3;
        v0 = Long.parseLong(ipArr[0]);
        v1 = Long.parseLong(ipArr[1]);
        v2 = Long.parseLong(ipArr[2]);
        v3 = Long.parseLong(ipArr[3]);

        result |= v0 << 24;
        result |= v1 << 16;
        result |= v2 << 8;
        result |= v3;

        return result;
    }

    /**
     * Reads the hidden processState field by reflection. Among the processes marked
     * IMPORTANCE_FOREGROUND, it picks the first whose processState equals 2 and returns its
     * process name. Returns null if none matches.
     */
    public static String getCurrentPkgName(Context context) {
        String processName = null;
        final ActivityManager pActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Field f = null;
        try {
            f = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = pActivityManager.getRunningAppProcesses();

        ActivityManager.RunningAppProcessInfo currentInfo = null;
        for (int i = 0; i < appProcessInfos.size(); i++) {
            if (appProcessInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                ActivityManager.RunningAppProcessInfo info = appProcessInfos.get(i);

                Integer state = null;
                try {
                    state = f.getInt(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (state != null && state == 2) {
                    currentInfo = info;
                    break;
                }
            }
        }
        if (currentInfo != null) {
            processName = currentInfo.processName;
        }
        return processName;
    }

}
