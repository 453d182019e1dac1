/*
 * Groups static native methods for a handshake, a state upload, start, end and transfer calls that
 * fill caller-supplied output arrays, and setters for backlight, save mode, language, image, word
 * display, timeout, re-sign count and handwriting width. All of the work is done in native code,
 * and the private constructor prevents any instances.
 */
package com.pax.exdev;

public final class ExSign {
	private ExSign() {
	}

	public static native int handShake(byte[] input, String appId, String appName, byte[] output);

	public static native int uploadState(int state, byte[] appId);

	public static native int utart(byte[] InitData, int[] merchantLogo, int[] promptMsg, byte[] output);

	public static native int end();

	public static native int transferStart(byte[] InitData, int[] merchantLogo, int[] promptMsg, byte[] output);

	public static native int transferEnd();

	public static native String getPaxVerInfo();

	public static native int backLight(byte brightness);

	public static native int setSaveMode(byte eanble);

	public static native int setLang(short language);

	public static native int setImg(String path);

	public static native int dispWord(short x, short y, byte mode, byte halfWordWidth, byte wordWidth, short timeout);

	public static native int setTimeout(short timeout);

	public static native int setResignTimes(byte times);

	public static native int setHandWritingWidth(byte width);
}
