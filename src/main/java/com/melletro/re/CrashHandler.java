package com.melletro.re;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes uncaught exceptions to the crash file and then terminates the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();

	private Context ctx;

	/** The handler that was installed before this one. */
	private Thread.UncaughtExceptionHandler defaultHandler;

	CrashHandler() {
	}

	/**
	 * Installs this handler as the default uncaught exception handler.
	 */
	public void init(Context context) {
		this.ctx = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any non-null throwable is written out and ends the process here; the earlier handler
		// only receives a null throwable.
		if (ex != null || defaultHandler == null) {
			try {
				FileOutputStream fos=new FileOutputStream(MyApplication.CRASH_OUT);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw); ex.printStackTrace(pw);
				// getBytes uses the platform default charset.
				fos.write(sw.toString().getBytes());
				fos.close();
				
			} catch (IOException e) {
				Log.e("RenderEditor", e.toString());
			}
			// Both calls stop the process so it never resumes after the crash.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		} else { 
			defaultHandler.uncaughtException(thread, ex);
		}

	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

}
