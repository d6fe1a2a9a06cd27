/*
 * Packs footprints into a KMZ file, a zip holding doc.kml and then each footprint's picture and
 * audio. exportKMZ queues the job on the worker looper. It builds the KML, writes the archive to a
 * temporary file beside the destination, copies that file to the destination, and then deletes the
 * temporary file. Progress and results go back to the listener as Message codes through mHandler.
 * cancel sets a flag that the export and the writer check between stages.
 */
package com.htc.android.footprints.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.htc.android.footprints.R;
import com.htc.android.footprints.export.OnExportingListener;
import com.htc.android.footprints.kml.KMLDocument;
import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.vo.Footprint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bound service that builds KMZ exports on a background HandlerThread. Listener callbacks are
 * posted to mHandler, which is bound to the thread that runs onCreate.
 */
public class ExportService extends Service {

	/**
	 * onBind returns this binder, so a client in the same process can call exportKMZ and cancel
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public ExportService getService() {
			return ExportService.this;
		}
	}

	private static final String TAG = "ExportService";
	private OnExportingListener mExportListener;
	/**
	 * Message codes handled by mHandler.
	 */
	private static final int GenerateKML = 0, FinishKML = 1, Fail = 2, Progress = 3, Success = 4;
	private Handler mHandler;
	private final IBinder mBinder = new LocalBinder();

	private Handler mWorkerHandler;
	/**
	 * cancel writes this flag and the worker reads it. Each run clears it in its finally block, so
	 * a cancel affects the run in progress, or the next run if none is active.
	 */
	private boolean isExportCancel = false;

	@Override
	public void onCreate() {

		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				// Each case calls mExportListener without a null check, so the senders check for a
				// listener before they post.
				switch (msg.what) {

				case GenerateKML:
					mExportListener.onGenerateKML();
					break;

				case FinishKML:
					mExportListener.onFinishKML();
					break;

				case Fail:
					Throwable e = null;
					// A message sent by sendEmptyMessage still returns an empty Bundle from
					// getData, so its throwable reads as null.
					if (msg.getData() != null)
						e = (Throwable) msg.getData().get("throwable");
					mExportListener.onFail(e);
					break;

				case Progress:
					mExportListener.onProgressFile(msg.getData().getInt("progress"), msg.getData()
					    .getInt("count"));
					break;

				case Success:

					mExportListener.onSuccess((File) msg.getData().get("file"));

					break;

				}
			}
		};

		HandlerThread workerThread = new HandlerThread(TAG);
		workerThread.start();
		mWorkerHandler = new Handler(workerThread.getLooper());
	}

	@Override
	public void onDestroy() {
		// Quitting the looper ends the worker thread and drops any exports still queued.
		mWorkerHandler.getLooper().quit();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void cancel() {
		isExportCancel = true;
		try {
			// Waits at most 500 ms for the worker thread, giving a running writer time to see the
			// flag.
			mWorkerHandler.getLooper().getThread().join(500);
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setOnExportingListener(OnExportingListener listener) {
		mExportListener = listener;
	}

	/**
	 * Reports a failed export; a null throwable reads as a cancel.
	 */
	private void fail(Throwable e) {
		if (mExportListener != null) {
			Message message = new Message();
			message.what = Fail;
			Bundle bundle = new Bundle();
			bundle.putSerializable("throwable", e);
			message.setData(bundle);
			mHandler.sendMessage(message);
		}
	}

	private void progress(int p, int count) {

		Message message = new Message();
		message.what = Progress;
		Bundle bundle = new Bundle();
		bundle.putInt("progress", p);
		bundle.putInt("count", count);
		message.setData(bundle);
		mHandler.sendMessage(message);

	}

	/**
	 * Returns at once. The new listener replaces any earlier one, so messages from a previous
	 * export still running reach the newest listener.
	 */
	public void exportKMZ(final Context context, final String filename, final Footprint[] fs,
	    OnExportingListener listener) {

		setOnExportingListener(listener);
		mWorkerHandler.post(new Runnable() {

			public void run() {

				// If there is no storage, the task returns before it sends any message, so the
				// listener gets no callback.
				if (!FootprintImageManager.hasStorage(true))
					return;

				String kmldocname = getString(R.string.text_kml_title);
				String description = getString(R.string.text_kml_description);

				if (mExportListener != null)
					mHandler.sendEmptyMessage(GenerateKML);

				KMLDocument kmldoc = KMLUtil.convertKML(kmldocname, description, fs);

				if (mExportListener != null)
					mHandler.sendEmptyMessage(FinishKML);

				File src = null, dest = new File(filename);
				// For three footprints, writeToKMZ reports progress 0, 0, 1 and 2, and the call
				// below then sends 3 of 3.
				final int count = fs.length;
				FileOutputStream out = null;
				// Set when the writer has reported a failure; the partial archive is then dropped.
				final boolean[] failed = new boolean[1];
				try {

					if (dest.getParentFile().exists() == false) {
						dest.getParentFile().mkdirs();
					}

					// The archive is built in a temporary file in the destination directory, so
					// dest is written only by the copy after a complete run.
					src = File.createTempFile(".temp", ".kmz", dest.getParentFile());
					out = new FileOutputStream(src);

					if (!isExportCancel)
						writeToKMZ(kmldoc, out, fs, new KMLUtil.OnProgressListener() {
              
              @Override
              public void onProgress(int progress) {
                if (mExportListener != null)
                  progress(progress, count);
              }
              
              @Override
              public void onFail(Throwable e) {
                failed[0] = true;
                fail(e);
              }
            });

					if (mExportListener != null)
						progress(count, count);

					if (!isExportCancel && !failed[0]) {
						out.flush();
						// Success is sent only when the copy succeeds; a failed copy sends Fail.
						if (FootprintUtils.copyFile(src, dest)) {
							if (!isExportCancel && mExportListener != null) {
								Message message = new Message();
								message.what = Success;
								Bundle bundle = new Bundle();
								bundle.putSerializable("file", dest);
								message.setData(bundle);
								mHandler.sendMessage(message);
							}
						} else {
							fail(null);
						}

					} else if (!failed[0]) {

						// Reached only on cancel. The empty Fail message reaches the listener as
						// onFail(null).
						if (mExportListener != null)
							mHandler.sendEmptyMessage(Fail);
					}

				} catch (FileNotFoundException e) {
					Log.e(TAG, e.getMessage(), e);
					fail(e);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					fail(e);
				} finally {
					try {
						if (out != null)
							out.close();
						if (src != null)
							src.delete();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					isExportCancel = false;
				}
			}

		});

	}

	/**
	 * Entries take each file's base name. If a name is already in the archive, putNextEntry
	 * throws, and that file is logged and skipped.
	 */
	private void writeToKMZ(KMLDocument kmlDoc, OutputStream output, Footprint[] fs,
	    KMLUtil.OnProgressListener listener) {

		ZipOutputStream zout = null;
		try {
			zout = new ZipOutputStream(output);
			ZipEntry entry = new ZipEntry("doc.kml");
			zout.putNextEntry(entry);
			// The writer is not closed, because closing it would also close zout before the media
			// entries are added.
			OutputStreamWriter osw = new OutputStreamWriter(zout, "UTF-8");
			kmlDoc.writeToKML(osw);

			FileInputStream fis = null;

			byte buffer[] = new byte[8192];

			if (listener != null)
				listener.onProgress(0);

			for (int i = 0; i < fs.length; i++) {
				// Checked once per footprint, so a cancel takes effect only after the current
				// footprint's files are written.
				if (isExportCancel) {
					// the stream is flushed and closed in the finally block
					return;
				}
				Footprint fp = fs[i];
				File img = null;
				if (fp.mPicPath != null) {
					img = new File(fp.mPicPath);
					if (img.exists()) {
						try {
							fis = null;
							entry = new ZipEntry(img.getName());
							zout.putNextEntry(entry);
							fis = new FileInputStream(img);
							BufferedInputStream bis = new BufferedInputStream(fis, 8192);
							int c = 0;
							while ((c = bis.read(buffer)) != -1) {
								zout.write(buffer, 0, c);
							}

							zout.flush();
							bis.close();
						} catch (Exception e) {
							Log.w(TAG, e.getMessage(), e);
						} finally {
							try {
								if (fis != null)
									fis.close();
							} catch (IOException e) {
								Log.w(TAG, e.getMessage(), e);
							}
						}
					}
				}

				File audio = null;
				if (fp.mAudioPath != null) {
					audio = new File(fp.mAudioPath);
					if (audio.exists()) {
						try {
							fis = null;
							entry = new ZipEntry(audio.getName());
							zout.putNextEntry(entry);
							fis = new FileInputStream(audio);
							BufferedInputStream bis = new BufferedInputStream(fis, 8192);
							int c = 0;
							while ((c = bis.read(buffer)) != -1) {
								zout.write(buffer, 0, c);
							}

							zout.flush();
							bis.close();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								if (fis != null)
									fis.close();
							} catch (IOException e) {
								Log.w(TAG, e.getMessage(), e);
							}
						}
					}
				}

				if (listener != null)
					listener.onProgress(i);
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Errors outside the per-file blocks, such as while doc.kml is written, end the
			// archive and mark the export failed through onFail.
			if (listener != null)
				listener.onFail(e);
		} finally {
			if (zout != null)
				try {
					zout.flush();
					// Closing zout writes the zip directory and also closes the stream that
					// exportKMZ passed in.
					zout.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
		}

	}

}
