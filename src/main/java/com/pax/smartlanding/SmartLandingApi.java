/*
 * Wraps the native smartlanding library as a lazily created singleton. Loading the class loads the
 * library and then calls initMethodID; the first getInstance copies the server CA certificate from
 * assets into the files directory and then calls initEnv, in that order. Callers drive work
 * through syncTask and processTask and query failures with getErrorCode and getErrorMsg. The
 * private helpers either forward progress, install, uninstall, reboot, RKI and device-parameter
 * requests to the callback given to setCallback, or handle zip extraction, permission changes and
 * local file paths themselves. setCallback must run before any forwarding helper, since each
 * dereferences the callback field.
 */
package com.pax.smartlanding;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SmartLandingApi {
    static {
        // The library must be loaded before initMethodID, which is native, can be called; both run
        // once per class load.
        System.loadLibrary("smartlanding");
        initMethodID();
    }

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile SmartLandingApi instance;

    private Context mContext;
    private ISmartLandingCallback mISmartLandingCallback;

    private SmartLandingApi(Context context) {
        mContext = context;
        // Copied before initEnv so the certificate already exists in the files directory;
        // getParam("certFilePath") returns the path of this copy.
        copyAssetsFileToFiles(context, "Server_CA_Cert.pem");
        initEnv();
    }

    public static SmartLandingApi getInstance(Context context) {
        // Only the first call's context is kept; contexts passed on later calls are ignored.
        if (instance == null) {
            synchronized (SmartLandingApi.class) {
                if (instance == null) {
                    instance = new SmartLandingApi(context);
                }
            }
        }
        return instance;
    }

    private static native int initMethodID();

    private native int initEnv();

    public native int syncTask(String taskId, int taskType, String filePath);

    public native int processTask(String taskId, int taskType, String filePath);

    public native int getErrorCode();

    public native String getErrorMsg(int code);

    private native int stopSync();

    private void onProgress(String filename, String fileId, int code, int totalLength, int downloadLength, String errorMsg) {
        Log.d("SmartLandingApi", "onProgress fileName:" + filename + " fileId:" +
                fileId + " code:" + code + " totalLength:" + totalLength + " downloadLength:"
                + downloadLength + " errorMsg:" + errorMsg);
        mISmartLandingCallback.onDownloadProcess(filename, fileId, code, totalLength, downloadLength, errorMsg);
    }

    /**
     * 解压zip
     *
     * @param src     解压文件路径(*.zip)
     * @param dstPath 解压出来的路径
     * @return 是否解压成功
     */
    private boolean unZip(String src, String dstPath) {
        // Stays false unless the whole entry loop finishes without an IOException; a missing
        // source file returns false at once.
        boolean unZipStatus = false;
        File zipFile = new File(src);
        if (!zipFile.exists()) {
            return unZipStatus;
        }
        ZipInputStream zipInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry = null;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                Log.d("SmartLandingApi", "entry.getName():" + entry.getName());
                // Directory entries are skipped; the directories they name are created as parents
                // of file entries instead.
                if (false == entry.isDirectory()) {
                    File target = new File(new File(dstPath), entry.getName());
                    Log.d("SmartLandingApi", "target" + target);

                    // skip entries whose path would leave the destination directory
                    String dstCanonical = new File(dstPath).getCanonicalPath() + File.separator;
                    if (!target.getCanonicalPath().startsWith(dstCanonical)) {
                        continue;
                    }

                    // getParentFile is non-null here because target is always built from a File
                    // under dstPath.
                    if (!target.getParentFile().exists()) {
                        target.getParentFile().mkdirs();
                    }

                    fileOutputStream = new FileOutputStream(target);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

                    // 1 MiB buffer; ZipInputStream.read returns -1 at the end of the current
                    // entry, so this loop copies exactly one entry.
                    byte[] buffer = new byte[1024 * 1024];
                    int count = 0;
                    while ((count = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                        bufferedOutputStream.write(buffer, 0, count);
                    }
                    bufferedOutputStream.flush();
                    fileOutputStream.close();
                    bufferedOutputStream.close();
                    // Each extracted file is given mode 755 (owner read/write/execute, others
                    // read/execute).
                    chmod(target.getAbsolutePath(), "755");
                }
            }
            zipInputStream.closeEntry();
            unZipStatus = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != zipInputStream) {
                    zipInputStream.close();
                }

                if (null != bufferedOutputStream) {
                    bufferedOutputStream.close();
                }
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return unZipStatus;
    }

    /**
     * 修改文件权限，目录会递归处理
     */
    private void chmod(String path, String mode) {
        // An empty path is a no-op.
        if (path.isEmpty())
            return;

        String[] cmd = {"chmod", mode, path};
        try {
            // exec starts the chmod process without waiting for it, so the mode may change after
            // this method returns.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }

        File ftmp = new File(path);
        if (ftmp.isFile())
            return;

        // listFiles returns null for a path that is not a readable directory, which ends the
        // recursion; otherwise each child gets the same mode.
        File[] files = ftmp.listFiles();
        if (files == null)
            return;

        for (File f : files) {
            chmod(f.getAbsolutePath(), mode);
        }
    }

    /**
     * 复制assets下的文件到data/data/包名/files目录下
     */
    private void copyAssetsFileToFiles(Context context, String file) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(file);
            String path = context.getFilesDir().getAbsolutePath() + File.separator + file;
            File f = new File(path);
            //if file is exist , do not copy
            if (f.exists() && f.length() != 0) {
                Log.d("SmartLandingApi", file + " is already exist");
                is.close();
                return;
            }
            fos = new FileOutputStream(f);
            int len = -1;
            byte[] b = new byte[1024];
            while ((len = is.read(b)) != -1) {
                fos.write(b, 0, len);
            }
            fos.flush();
            is.close();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps unZip's boolean to a status: 0 on success, -1 on failure.
     */
    private int zipUnpack(String fileZip, String desDir) {
        boolean ret = unZip(fileZip, desDir);
        return ret ? 0 : -1;
    }

    private int init() {
        Log.d("SmartLandingApi", "init()");
        // Returns the callback's status unchanged.
        return mISmartLandingCallback.onInit();

    }

    private void finish() {
        Log.d("SmartLandingApi", "finish()");
        mISmartLandingCallback.onFinish();
    }

    private int install(String appName, int svrPort, String taskId) {
        return mISmartLandingCallback.onInstall(appName, svrPort, taskId);
    }

    private int uninstall(int svrPort, String taskId) {
        return mISmartLandingCallback.onUninstall(svrPort, taskId);
    }

    private void reboot() {
        mISmartLandingCallback.onReboot();
    }

    private int processRKI(String params, int paramLen) {
        return mISmartLandingCallback.onProcessRKI(params, paramLen);
    }

    private String getParam(String key) {
        Log.d("SmartLandingApi", "getParam key " + key);
        // DBPath resolves to a databases directory beside the files directory; for a files
        // directory of /data/data/p/files this gives
        // /data/data/p/files/../databases/smartlanding.db. mkdir creates only that last directory.
        if (key.equals("DBPath")) {
            File file;
            file = new File(mContext.getFilesDir() + "/../databases");
            if (!file.exists())
                file.mkdir();

            return (mContext.getFilesDir() + "/../databases/smartlanding.db");
        }

        // Matches the certificate copy made in the constructor.
        if (key.equals("certFilePath")) {
            return (mContext.getFilesDir() + "/Server_CA_Cert.pem");
        }
        // Every other key is answered by the callback.
        return mISmartLandingCallback.onGetDevParm(key);
    }

    public void setCallback(ISmartLandingCallback callback) {
        // Replaces any earlier callback; the field is not volatile or synchronized.
        mISmartLandingCallback = callback;
    }
}
