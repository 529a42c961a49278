/*
 * Installs itself as the process-wide handler for uncaught exceptions and remembers the handler
 * that was set before it. On a crash it writes the stack trace to a timestamped file under the app
 * file path, then passes the exception on, so the earlier handler still runs even when writing
 * fails.
 */
package com.welvovik.smartled2.utils;

import android.content.Context;

import com.welvovik.smartled2.comm.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * 未捕获异常处理：把堆栈写入应用目录下的崩溃文件，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static CrashHandler mInstance;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	public void init(Context context) {
		// The previous handler is saved before the replacement so that uncaughtException can chain
		// to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		File file = new File(MyApplication.getAppFilePath(), "crash-" + System.currentTimeMillis() + ".log");
		try (PrintStream out = new PrintStream(new FileOutputStream(file))) {
			ex.printStackTrace(out);
		} catch (Exception e) {
			Log.e(TAG, "write crash file failed: " + e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
