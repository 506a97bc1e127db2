/*
 * Downloads a list of image and video items one after another in a background AsyncTask, behind a
 * progress dialog that the back key cannot close. Items of type 0 go into a folder named after the
 * app under the public Pictures directory, and all others go under Movies. Each progress message
 * is a three-number array: the item's 1-based position, the total count and a percent. After the
 * task ends, the dialog is dismissed and the listener hears either that every item was handled or
 * that the run stopped at its first failure.
 */
package com.dalnera.data;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.meldeto.ImageModel;
import com.video2ddl.video.download.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadFile {

	/**
	 * Called on the main thread from onPostExecute once the whole list has been handled or has
	 * stopped.
	 */
	public interface FileDownloadListener {
		public void onFileDownloadComplete();

		public void onConnectionError();
	}

	Activity act;
	FileDownloadListener mListener;

	public DownloadFile(Activity act, FileDownloadListener listener) {
		this.act = act;
		mListener = listener;
	}

	/**
	 * The list is read on the background thread, and the fileName of type-0 models is changed in
	 * place there.
	 */
	public void doDownloadFile(final ArrayList<ImageModel> downloadableImages) {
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
				tvSubItems = (TextView) view.findViewById(R.id.tvDownloading);
				pdDownload.setContentView(view);
				// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
				pdDownload.setCancelable(false);
				pdDownload.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Both folders are created up front, whatever types the list holds. The result of
				// mkdirs is not checked; a folder that is still missing makes opening the output
				// file throw, which ends the run with false.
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

				// currentProgress carries over between items. After item 1 reaches 100, item 2's
				// first message shows 100 until its own bytes arrive; a skipped file leaves the
				// value unchanged.
				int currentProgress = 0;
				int totalItems = downloadableImages.size();

				for (int i = 0; i < totalItems; i++) {
					ImageModel model = downloadableImages.get(i);
					InputStream input = null;
					OutputStream output = null;
					File out = null;
					try {
						URL url = new URL(model.filePath);
						URLConnection connection = url.openConnection();
						// The connection is opened before the existence check, so an item that is
						// already saved still costs a request.
						connection.connect();
						// this will be useful so that you can show a typical
						// 0-100% progress bar
						int fileLength = connection.getContentLength();

						// download the file
						input = new BufferedInputStream(connection
								.getInputStream(), 8192);
						
						File fTargetDir=null;
						if(model.type==0){
							fTargetDir=fDirPic;
							// Keeps the name up to and including ".jpg", so "a.jpg?x=1" becomes
							// "a.jpg". A name without ".jpg" is kept whole.
							int jpg = model.fileName.indexOf(".jpg");
							if (jpg >= 0)
								model.fileName=model.fileName.substring(0, jpg+4);
						} else
							fTargetDir=fDirVid;
						// The target is the chosen folder plus the model's file name, with no
						// further renaming.
						out = new File(fTargetDir + "/"
								+ model.fileName);
						// An existing file is not overwritten, and its progress shows 100.
						if (!out.exists()) {
							output = new FileOutputStream(out);

							byte data[] = new byte[1024];
							long total = 0;
							int count;
							publishProgress(new Integer[][] {
									{ i + 1, totalItems,
											currentProgress } });
							while ((count = input.read(data)) != -1) {
								total += count;
								// Percent is bytes read over content length, so 512 of 2048 bytes
								// gives 25. An unknown length (-1) shows 0.
								currentProgress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
								// publishing the progress....
								publishProgress(new Integer[][] {
										{ i + 1, totalItems,
												currentProgress } });
								output.write(data, 0, count);
							}
							if (model.type == 0)
								Utils.scanMedia(act, out,
										"image/*");
							else
								Utils.scanMedia(act, out,
										"video/*");
							output.flush();
							output.close();
						} else
							publishProgress(new Integer[][] { {
									i + 1, totalItems, 100 } });
					} catch (Exception e) {
						// One failed item stops the loop. Its partly written file is removed, so a
						// later run fetches it again; files already saved stay on disk.
						if (output != null) {
							try {
								output.close();
							} catch (IOException ignored) {
							}
							out.delete();
						}
						// False stops the loop at once, so later items are not tried.
						return false;
					} finally {
						try {
							if (input != null)
								input.close();
						} catch (IOException ignored) {
						}
					}
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer[]... values) {
				// Each publishProgress call passes one array, so only values[0] is read.
				int currentItem = values[0][0];
				int totalCount = values[0][1];
				int currentProgress = values[0][2];
				tvMainItems.setText(currentItem + "/" + totalCount
						+ " Downloading...");
				tvSubItems.setText(currentProgress + "%");
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				try {
					pdDownload.dismiss();
					if (result)
						mListener.onFileDownloadComplete();
					else
						mListener.onConnectionError();
				} catch (Exception e) {
				}
				super.onPostExecute(result);
			}

		}.execute();
	}
}
