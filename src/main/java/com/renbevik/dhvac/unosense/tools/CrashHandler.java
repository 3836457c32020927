/*
 * Installs a process-wide uncaught-exception handler that records a crash before the process ends.
 * On a crash it reports the throwable to Flurry and, if external storage is mounted, writes a text
 * file to a fixed directory holding a timestamp, app and device details and the stack trace. It
 * then hands the crash to whatever default handler was installed before, or kills the process if
 * there was none. init must run first, because writeDeviceInfo reads the stored context.
 */
package com.renbevik.dhvac.unosense.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UncaughtException處理類,當程序發生Uncaught異常的時候,由該類來接管程序,並記錄發送錯誤報告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();

	private Context context;

	private String logSuffix = "-CRASH.txt";

	/**
	 * Built once at class load from the external storage path.
	 */
	private static final String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/UNO-CrashLog/";

	private Thread.UncaughtExceptionHandler defaultHandler;// 系統默認的UncaughtException處理類

	/** 獲取CrashHandler實例 ,單例模式 */
	public static CrashHandler getInstance() {
		
		if (instance == null) {
			instance = new CrashHandler();
		}
		
		return instance;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            Application
	 */
	public void init(Context context) {
		// The application context is kept, because this singleton lives as long as the process.
		this.context = context.getApplicationContext();
		// The previous default is saved before this one replaces it, so crashes can be passed on
		// to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The log is written first, because the chained handler normally ends the process.
		saveCrashLog(ex);
		
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			Process.killProcess(Process.myPid());
		}
	}
	
	private void writeDeviceInfo(PrintWriter pw) {
		PackageManager pm = context.getPackageManager();
        try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			pw.println();
			pw.println("APP version: " + pi.versionName + "_" + pi.versionCode);
			pw.println("Android系統版本號OS Version: " + Build.VERSION.RELEASE + "_"
							+ Build.VERSION.SDK_INT);
			pw.println("手機制造商Vendor: " + Build.MANUFACTURER);
			pw.println("手機型號Model: " + Build.MODEL);

		} catch (PackageManager.NameNotFoundException e) {
			Log.i("CrashHandler", "NameNotFoundException");
			e.printStackTrace();
		}

	}

	private void saveCrashLog(Throwable throwable) {

		// The Flurry report goes out even when the file can't be written.
		FlurryAgent.onError("CrashHandler", "", throwable);
		
		// if sdcard is not mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}

		// if no such directory.
		File dir = new File(LOG_DIR);
		if (!dir.exists())
			dir.mkdirs();

		// One timestamp feeds both the readable header and the "yyMMdd-HHmmss" file name.
		// FileWriter truncates, so two crashes in the same second share and overwrite one file.
		long timestamp = System.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String fileDate = formatter.format(new Date(timestamp));
		SimpleDateFormat fileFormatter = new SimpleDateFormat("yyMMdd-HHmmss",  Locale.getDefault());
		String fileName = LOG_DIR + fileFormatter.format(new Date(timestamp)) + logSuffix;

		File file = new File(fileName);
		try {
			if (!file.exists())
				file.createNewFile();

			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			// The date is written without a line end. writeDeviceInfo starts with println, which
			// ends that line.
			pw.write(fileDate);
			writeDeviceInfo(pw);
			pw.println();
			throwable.printStackTrace(pw);
			pw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
