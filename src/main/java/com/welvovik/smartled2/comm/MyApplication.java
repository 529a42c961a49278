/*
 * Sets up a per-app folder named after the package, on external storage, when creating the
 * application. It then registers CrashHandler. Other code reads the instance and the folder path
 * through static getters.
 */
package com.welvovik.smartled2.comm;

import android.app.Application;
import android.os.Environment;

import com.welvovik.smartled2.utils.CrashHandler;

import java.io.File;

/**
 * @Description 应用程序
 */
public class MyApplication extends Application {

	/**
	 * Set only in onCreate, so getInstance returns null before the application has been created.
	 */
	private static MyApplication mMyApplication;
	private static String APP_DIR_NAME = "";

	// 文件根路径
	private static String APP_FILE_PATH = "";

	public static MyApplication getInstance() {
		return mMyApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mMyApplication = this;

		// 获取文件目录
		APP_DIR_NAME = getPackageName();
		// When storage is not mounted, the method returns early. APP_FILE_PATH then stays empty
		// and CrashHandler is never registered.
		if (hasSdCard()) {
			// The path always ends with a slash, so callers can append a file name directly.
			APP_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + APP_DIR_NAME
					+ "/";
			File destDir = new File(APP_FILE_PATH);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
		} else {
			return;
		}
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this);
	}

	/**
	 * Returns an empty string if onCreate found no mounted storage.
	 */
	public static String getAppFilePath() {
		return APP_FILE_PATH;
	}

	/**
	 * @Description 判断sd卡是否挂载
	 */
	public boolean hasSdCard() {
		String status = Environment.getExternalStorageState();
		
		// Only the fully mounted state counts, so any other state returns false.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}
