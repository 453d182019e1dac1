/*
 * Declares static native methods to open, read with a timeout, close and set one parameter.
 */
package com.pax.exdev;

public final class ExScan {
	private ExScan() {
	}

	public static native int open();

	public static native String read(int timeout);

	public static native int close();

	public static native int setParam(int type);
}
