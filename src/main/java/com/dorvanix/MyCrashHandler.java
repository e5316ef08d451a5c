/*
 * Records uncaught exceptions to files and then passes them on. The handler keeps whichever
 * default handler existed when it was constructed. On a crash it builds a report of the app
 * version name, every static field of Build and the stack trace. It writes the report to a
 * timestamped file under the external cache crashLog directory, then hands the crash to the kept
 * handler.
 */
package com.dorvanix;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler{

    private static final String TAG = "MyCrashHandler";

    private final Context context;
    /**
     * This is read when the instance is created, so it holds the handler that was default before
     * this one is registered.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public MyCrashHandler(Context context) {
        this.context = context;
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG,"Thread = " + t.getName() + "\nThrowable = " + e.getMessage());
        String stackTraceInfo = getStackTraceInfo(e);
        Log.e(TAG,"stackTraceInfo = " + stackTraceInfo);

        saveThrowableMessage(stackTraceInfo);
        // The system's handler shows the crash and ends the process.
        if (previous != null) previous.uncaughtException(t, e);
    }

    /**
     * Any exception while building the report returns an empty string, for example from the
     * package lookup or from toString on a null static field. In that case saveThrowableMessage
     * writes nothing.
     */
    private String getStackTraceInfo(final Throwable throwable) {
        PrintWriter pw = null;
        Writer writer = new StringWriter();
        try {
            pw = new PrintWriter(writer);
            pw.append("appVersion=" + context.getPackageManager().getPackageInfo(
                    context.getPackageName(),0
            ).versionName).append("\n");
            Field[] declaredFields = Build.class.getDeclaredFields();
            for (Field declaredField : declaredFields) {
                // Instance fields are skipped because get(null) works only on static fields.
                if (!Modifier.isStatic(declaredField.getModifiers())) continue;
                declaredField.setAccessible(true);
                pw.append(declaredField.getName()).append(
                        "=").append(declaredField.get(null).toString()
                ).append("\n");
            }
            throwable.printStackTrace(pw);
        } catch (Exception e) {
            return "";
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        return writer.toString();
    }

    private void saveThrowableMessage(String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            return;
        }
        File file = context.getExternalCacheDir();//手机存储的时候目录
        File dir= new File(file, "crashLog");//路径为/SD/Android/data/包名/cache/crashLog

        // The report is written only if the directory already exists or mkdirs succeeds; otherwise
        // it is dropped.
        if (!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            if (mkdirs) {
                writeStringToFile(errorMessage,dir);
            }
        } else {
            writeStringToFile(errorMessage,dir);
        }

    }

    private void writeStringToFile(String errorMessage, File dir) {
        //将buffer的内容写入到文件中 (before the process ends)
        new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                ByteArrayInputStream bis = new ByteArrayInputStream(errorMessage.getBytes());

                try {
                    // The file name is the current time in milliseconds plus ".txt", so two
                    // crashes in the same millisecond use the same file.
                    File file = new File(dir, System.currentTimeMillis() + ".txt");

                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();

                    Log.e(TAG, "写入文件成功, file:" + dir.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.run();
    }
}
