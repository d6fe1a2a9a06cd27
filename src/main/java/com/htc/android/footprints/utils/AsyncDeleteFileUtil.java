/*
 * Deletes files on a low-priority background HandlerThread so callers never wait on disk work.
 * deleteFile queues a file and schedules a worker message two seconds out; each message takes one
 * queued file, deletes it if its path passes verification, and reschedules itself. When a message
 * finds the queue empty, the looper quits and the handler is cleared. skipFile drops a file still
 * waiting in the queue.
 */
package com.htc.android.footprints.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncDeleteFileUtil {

	private static final String TAG = "AsyncDeleteFileUtil";
	private static AsyncDeleteFileUtil mInstance;
	private Handler mWorkerHandler;
	private Queue<File> queue;

	private AsyncDeleteFileUtil() {
		queue = new ConcurrentLinkedQueue<File>();
	}

	/**
	 * Created by the first deleteFile; skipFile never creates it, so it does nothing before then.
	 */
	private static AsyncDeleteFileUtil getInstance() {
		if (mInstance == null) {
			mInstance = new AsyncDeleteFileUtil();
		}
		return mInstance;
	}

	public static void skipFile(File file) {
		if (mInstance != null) {
			mInstance.queue.remove(file);
		}
	}

	public static void deleteFile(File file) {
		AsyncDeleteFileUtil instance = getInstance();
		instance.queue.add(file);
		instance.delete();
	}

	public static void deleteFile(String path) {
		if (FootprintUtils.verifyFilePath(path)) {
			deleteFile(new File(path));
		}
	}

	private void delete() {
		if (mWorkerHandler == null) {
			HandlerThread workThread = new HandlerThread("AsyncDeleteFileUtil");
			workThread.setPriority(Thread.MIN_PRIORITY);
			workThread.start();
			mWorkerHandler = new Handler(workThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// The next deleteFile finds mWorkerHandler null and starts a new thread.
					if (queue.isEmpty()) {
						// quit
						mWorkerHandler.getLooper().quit();
						mWorkerHandler = null;
					} else {
						// handle
						File tmp = queue.remove();
						if(FootprintUtils.verifyFilePath(tmp.getAbsolutePath()))
							tmp.delete();
						// Deletes one file every 50 ms until the queue drains.
						mWorkerHandler.sendEmptyMessageDelayed(0, 50);
					}
				}
			};
			mWorkerHandler.sendEmptyMessageDelayed(0, 2000); // keep continue deleting
														// files after 2 sec
		} else {
			// clear msg
			mWorkerHandler.removeMessages(0);
			mWorkerHandler.sendEmptyMessageDelayed(0, 2000); // file delete after 2 sec
		}
	}
}
