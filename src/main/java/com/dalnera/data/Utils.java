package com.dalnera.data;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared screen size and typeface, and small helpers for files, streams and dimensions.
 */
public class Utils {

	/** Screen width and height in pixels, set by MyDownloadsActivity. */
	public static int w, h;

	/** The app's typeface, set by MainActivity.setView from assets/tf.ttf. */
	public static Typeface tf;

	/**
	 * Hands a saved file to the media scanner so that galleries list it.
	 */
	public static void scanMedia(Context context, File file, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
				new String[] { mimeType }, null);
	}

	/**
	 * The text after the last '.', so "a.b.jpg" gives "jpg"; a name without '.' is returned whole.
	 */
	public static String getFileExt(String fileName) {
		return fileName.substring(fileName.lastIndexOf('.') + 1);
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String streamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = is.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}
}
