/*
 * Gates Android logcat output behind one lazily created shared instance. Every static logging
 * method fetches that instance and writes only while its enabled flag is set, and the flag starts
 * false until setEnabled(true) is called. All levels share a single tag.
 */
package com.tortebex.calderio.util;

import android.util.Log;

public class CaldeRioLogger {
	private static CaldeRioLogger instance;
	private boolean enabled;

	private CaldeRioLogger() {}

	/**
	 * 返回日志单例。
	 *
	 * @return 日志。
	 */
	public static CaldeRioLogger getInstance() {
		// The unlocked null check skips the lock once the instance exists, while ensureInstance
		// repeats the check under the class lock so that concurrent first calls create one
		// instance.
		if (instance == null) {
			ensureInstance();
		}
        return instance;
	}

	private static synchronized void ensureInstance() {
		if (instance == null) {
			instance = new CaldeRioLogger();
		}
	}

	/**
	 * 记录信息。
	 *
	 * @param message
	 *            信息。
	 */
	public static void info(String message) {
		if (getInstance().isEnabled()) {
			// All levels share the tag "CaldeRioSdkManager", so filter logcat by that tag.
			Log.i("CaldeRioSdkManager", message);
		}
	}

	/**
	 * 记录调试。
	 *
	 * @param message
	 *            调试。
	 */
	public static void debug(String message) {
		if (getInstance().isEnabled()) {
			Log.d("CaldeRioSdkManager", message);
		}
	}

	/**
	 * 记录错误。
	 *
	 * @param errorMessage
	 *            错误。
	 */
	public static void error(String errorMessage) {
		if (getInstance().isEnabled()) {
			Log.e("CaldeRioSdkManager", errorMessage);
		}
	}

	public static void logException(Exception ex) {
		if (getInstance().isEnabled()) {
            // An empty message is passed, so only the exception and its stack trace appear in the
            // log entry.
            Log.e("CaldeRioSdkManager", "", ex);
		}
	}

	public static void errorWithCause(String errorMessage, Exception e) {
		if (getInstance().isEnabled()) {
            Log.e("CaldeRioSdkManager", errorMessage, e);
		}
	}

	public static void warn(String warnMessage) {
		if (getInstance().isEnabled()) {
            Log.w("CaldeRioSdkManager", warnMessage);
		}
	}


	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
