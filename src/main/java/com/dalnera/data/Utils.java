/*
 * Static state shared by screens, plus stateless helpers: listing saved media newest first,
 * reading a stream to a string for the network code, file extensions, media scanning and
 * dp-to-pixel conversion. w, h and tf stay 0 and null until the activities named on them set them.
 */
package com.dalnera.data;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.video2ddl.video.download.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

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
		// The null callback means no notice when the scan ends; the call returns at once.
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
				new String[] { mimeType }, null);
	}

	/**
	 * Absolute paths of the files saved in <folderType>/<app_name> (Pictures or Movies), newest
	 * first. The folder is missing until the first save, which gives an empty list.
	 */
	public static ArrayList<String> getSavedFiles(Context context, String folderType) {
		ArrayList<String> list = new ArrayList<String>();
		File[] files = new File(Environment.getExternalStoragePublicDirectory(folderType)
				+ "/" + context.getString(R.string.app_name)).listFiles();
		// listFiles gives null when the folder does not exist or cannot be read.
		if (files == null)
			return list;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// The arguments are swapped for descending order: files changed at 200 and 100
				// compare as Long.compare(100, 200) = -1, so the newer one comes first.
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
		for (File f : files)
			list.add(f.getAbsolutePath());
		return list;
	}

	/**
	 * The text after the last '.', so "a.b.jpg" gives "jpg"; a name without '.' is returned whole.
	 */
	public static String getFileExt(String fileName) {
		// On a path, a '.' in a folder name counts too, so "a.b/c" gives "b/c", and "a." gives an
		// empty string.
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
		// Decoding once at the end keeps intact a multi-byte character that is split across two
		// reads.
		return out.toString("UTF-8");
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// At 160 dpi one dp is one pixel, so 10 dp at 480 dpi gives 30 pixels.
		return dp * (metrics.densityDpi / 160f);
	}
}
