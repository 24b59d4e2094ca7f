/*
 * Starts and stops a native lite app (Libapp) that runs from a work directory under the app's
 * files directory. getInstance must be called before any other method, because it sets the static
 * context, device id and work path that every later step reads. runLiteApp turns an action string
 * into start, restart or stop, and each of these runs on its own new thread, so callers return
 * before the work is done. Start first re-extracts workdir.zip from the assets when the two
 * version strings differ, then hands the work path and device id to Libapp.
 */
package com.dornemex.jdy.liteapp;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.dornemex.jdy.utils.UnzipAssetsUtil;

import java.io.File;

import libapp.Libapp;

public class JLiteAppManager {

    /**
     * Stays empty until getInstance fills it, so unzip and start need getInstance to run first.
     */
    private static String LITE_APP_WORK_PATH = "";

    public final String LITE_APP_START = "start";
    public final String LITE_APP_STOP = "stop";
    public final String LITE_APP_RESTART = "restart";
    /**
     * Public so XCTakeStock.stop can compare it with its own stored id, and replaced on every
     * getInstance call.
     */
    public static String deviceId = "";

    private static JLiteAppManager mInstance;

    private static ReactApplicationContext reactContext;
    private static final String tag = "JLiteAppUtils";

    /**
     * The singleton is created only once, but the context and device id are set again on each
     * call, so the last caller's values apply to all later threads.
     */
    public static JLiteAppManager getInstance(ReactApplicationContext context, String dId) {

        if (mInstance == null) {
            mInstance = new JLiteAppManager();
        }

        reactContext = context;
        deviceId = dId;
        String path = reactContext.getFilesDir().getAbsolutePath();
        // For example, a files directory of <filesDir> gives <filesDir>/liteapp/workDir.
        LITE_APP_WORK_PATH = path + File.separator + "liteapp" + File.separator + "workDir";

        return mInstance;
    }

    /**
     * Any action other than "start", "restart" or "stop" is ignored.
     */
    public void runLiteApp(String action, String workDirVersion, String localWorkDirVersion) {
        if (LITE_APP_START.equals(action)) {
            startLiteApp(workDirVersion, localWorkDirVersion);
        } else if (LITE_APP_RESTART.equals(action)) {
            restartLiteApp();
        } else if (LITE_APP_STOP.equals(action)) {
            stopLiteApp();
        }
    }

    /**
     * Returns at once, and any exception inside the thread never reaches the caller.
     */
    public void startLiteApp(String workDirVersion, String localWorkDirVersion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(tag, "startLiteApp run");
                try {
                    // The versions are compared as exact strings, so any difference, even an older
                    // remote version, wipes the directory and extracts again.
                    if (!workDirVersion.equals(localWorkDirVersion)) {
                        deleteFiles(new File(LITE_APP_WORK_PATH));
                        UnzipAssetsUtil.unZip(reactContext, "workdir.zip", LITE_APP_WORK_PATH, true);
                        Log.v(tag, "Zip success");
                    } else {
                        Log.v(tag, "don't need unZip");
                    }
                } catch (Exception e) {
                    // A failed unzip is logged and the lite app is not started on the wiped or
                    // partly extracted work directory.
                    Log.v(tag, "unZip fail :" + e.toString());
                    return;
                }
                // deviceId is read when the thread runs, so a getInstance call made in the
                // meantime changes which id is used.
                start(deviceId);
            }
        }).start();
    }

    /**
     * Deletes children before the parent, because File.delete does not remove a directory that
     * still has entries, and delete results are not checked.
     */
    public static void deleteFiles(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            for (File childFile : file.listFiles()) {
                if (childFile.isFile()) {
                    childFile.delete();
                } else if (childFile.isDirectory()) {
                    deleteFiles(childFile);
                }
            }

            file.delete();
        }
    }

    /**
     * Calls Libapp.start again without stopping it first and without checking the work directory.
     */
    public void restartLiteApp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                start(deviceId);
            }
        }).start();
    }

    public void stopLiteApp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(tag, "stopLiteApp close");
                stop();
            }
        }).start();
    }

    private void start(String id) {
        Log.v(tag, "startLibapp...");
        Libapp.start(LITE_APP_WORK_PATH, id);
        Log.v(tag, "endLibapp..");
    }

    private void stop() {
        Libapp.close();
    }
}
