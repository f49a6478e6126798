package com.melletro.re;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class MyApplication extends Application{
	/**
	 * The application context, for code that has no context of its own at hand.
	 */
	public static Context cx;
	/**
	 * Where CrashHandler writes the stack trace of an uncaught exception.
	 */
	public static File CRASH_OUT;

	@Override
	public void onCreate(){
		super.onCreate();
		cx = this;
		CRASH_OUT = new File(Environment.getExternalStorageDirectory(), "re_crash.txt");
		CrashHandler.getInstance().init(this);
	}
}
