/*
 * Declares a static native wave-playing method; the class has no instances.
 */
package com.pax.exdev;

public final class ExMedia {
	private ExMedia() {
	}

	public static native int playWave(String filePath, int mode, int volume);
}
