/*
 * Downloads the single image or video that a web page points to. On the background thread it
 * fetches the page with Jsoup, reads og:type, and replaces mUrl with the page's og:image or
 * og:video content; if the fetch or parse fails, mUrl becomes null. The media's extension picks
 * fileType (0 for jpg, png, gif or jpeg, 1 for mp4) and the target folder; any other extension
 * ends with false. The file is saved under the last segment of the page URI plus that extension.
 * mUrl and fileType are instance fields, so two calls running at once on one instance share them.
 */
package com.dalnera.data;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.video2ddl.video.download.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class DownloadSingleFile {

	public interface FileDownloadListener {
		public void onFileDownloadComplete(int type);

		public void onConnectionError();
	}

	Activity act;
	FileDownloadListener mListener;
	/**
	 * Holds the page URL first, then the resolved media URL, or null after a failed lookup.
	 */
	String mUrl;
	/**
	 * Set on the background thread and handed to onFileDownloadComplete in onPostExecute.
	 */
	int fileType = 0;

	public DownloadSingleFile(Activity act, FileDownloadListener listener) {
		this.act = act;
		mListener = listener;
	}

	public void doDownloadFile(final String uri) {
		this.mUrl = uri;

		new AsyncTask<Void, Integer[], Boolean>() {
			Dialog pdDownload;
			TextView tvMainItems, tvSubItems;

			@Override
			protected void onPreExecute() {
				pdDownload = new Dialog(act,
						android.R.style.Theme_Translucent_NoTitleBar);
				View view = act.getLayoutInflater().inflate(
						R.layout.download_progress_dialog, null);
				tvMainItems = (TextView) view.findViewById(R.id.tvTotalItems);
				tvMainItems.setText("Downloading...");
				tvSubItems = (TextView) view.findViewById(R.id.tvDownloading);
				pdDownload.setContentView(view);
				pdDownload.setCancelable(false);
				pdDownload.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// resolve the media url from the page's Open Graph tags
				try {
					Document doc = Jsoup.connect(mUrl).get();
					Elements e = doc.select("meta[property=og:type]");
					// Elements.attr returns an empty string when no tag matches, so a page without
					// og:type leaves mElement null and mUrl still holding the page address, whose
					// own extension is then checked.
					String srcType = e.attr("content");
					Elements mElement = null;
					if (srcType.contains("photo"))
						mElement = doc.select("meta[property=og:image]");
					else if (srcType.contains("video"))
						mElement = doc.select("meta[property=og:video]");

					// A missing og:image or og:video tag makes mUrl an empty string rather than
					// null, so the null check below does not catch it and the extension test
					// decides.
					if (mElement != null)
						mUrl = mElement.attr("content");
				} catch (Exception e) {
					mUrl = null;
				}

				if (mUrl == null)
					return false;

				// File is used here only to take the last path segment of the media URL.
				File f = new File(mUrl);
				String fileName = f.getName();
				String extension = Utils.getFileExt(fileName)
						.toLowerCase();
				if (extension.equals("jpg") || extension.equals("png")
						|| extension.equals("gif") || extension.equals("jpeg"))
					fileType = 0;
				else if (extension.equals("mp4"))
					fileType = 1;
				else
					return false;

				// The saved name comes from the page URI, not the media URL. A page ".../p/XYZ"
				// with a jpg image is saved as "XYZ.jpg".
				fileName = new File(uri).getName();
				File fDirPic = new File(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/"+ act.getString(R.string.app_name));
				if (!fDirPic.exists())
					fDirPic.mkdirs();

				File fDirVid = new File(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
						+ "/" + act.getString(R.string.app_name));
				if (!fDirVid.exists())
					fDirVid.mkdirs();

				InputStream input = null;
				OutputStream output = null;
				File out = null;
				try {
					int currentProgress = 0;

					URL url = new URL(mUrl);
					URLConnection connection = url.openConnection();
					connection.connect();
					int fileLength = connection.getContentLength();

					// download the file
					input = new BufferedInputStream(connection
							.getInputStream(), 8192);
					File fTargetDir;
					if (fileType == 0)
						fTargetDir = fDirPic;
					else
						fTargetDir = fDirVid;

					out = new File(fTargetDir + "/" + fileName + "."
							+ extension);
					// An existing file is kept as it is, and its progress shows 100 straight away.
					if (!out.exists()) {
						output = new FileOutputStream(out);

						byte data[] = new byte[1024];
						long total = 0;
						int count;
						publishProgress(new Integer[][] { {
								1, 1, currentProgress } });
						while ((count = input.read(data)) != -1) {
							total += count;
							// Percent is bytes read over content length, so 300 of 1200 bytes
							// gives 25. An unknown length (-1) shows 0.
							currentProgress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
							// publishing the progress....
							publishProgress(new Integer[][] { { 1, 1,
									currentProgress } });
							output.write(data, 0, count);
						}
						if (fileType == 0)
							Utils.scanMedia(act, out,
									"image/*");
						else
							Utils.scanMedia(act, out,
									"video/*");
						output.flush();
						output.close();

					}else
						publishProgress(new Integer[][] { { 1, 1, 100 } });
				} catch (Exception e) {
					// A partly written file is removed, so a retry fetches it again.
					if (output != null) {
						try {
							output.close();
						} catch (IOException ignored) {
						}
						out.delete();
					}
					return false;
				} finally {
					try {
						if (input != null)
							input.close();
					} catch (IOException ignored) {
					}
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer[]... values) {
				// Only the percent changes; the top line keeps the "Downloading..." text set in
				// onPreExecute.
				int currentProgress = values[0][2];
				tvSubItems.setText(currentProgress + "%");
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Any exception from dismiss or from the listener is caught and dropped here, so
				// onPostExecute always reaches its super call.
				try {
					pdDownload.dismiss();
					if (result)
						mListener.onFileDownloadComplete(fileType);
					else
						mListener.onConnectionError();
				} catch (Exception e) {
				}
				super.onPostExecute(result);
			}

		}.execute();
	}
}
