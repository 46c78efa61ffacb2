/*
 * Stand-in for the maker's FFMpegException, thrown by its JNI wrapper when the native network +
 * decoder library can't be loaded. See FFMpeg.java beside it.
 */
package com.media.ffmpeg;

public class FFMpegException extends Exception {
	public FFMpegException(String message) {
		super(message);
	}
}
