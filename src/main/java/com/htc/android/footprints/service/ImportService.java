/*
 * Runs one file import at a time on a background thread and relays the importer's events to a
 * listener on the thread that ran onCreate. Clients bind through LocalBinder and call doImport.
 * While the import runs, they may answer confirm prompts with the skip and overwrite methods, or
 * stop it with cancel. onCreate must run first, since it builds both handlers. The worker thread
 * sends Prepare, then any Confirm and Progress messages, then Success or Fail to mHandler, which
 * calls the listener. mImporter is shared by both threads and is set only while an import is
 * running.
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

import com.htc.android.footprints.imports.AbstractImportor;
import com.htc.android.footprints.imports.OnImportingListener;
import com.htc.android.footprints.vo.Footprint;

import java.io.File;

public class ImportService extends Service {
    private static final String TAG = "ImportService";
    /**
     * One binder instance is returned by every onBind, so every bound client in this process
     * reaches the same service.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * The worker thread sets this for the length of one import and clears it in finally, so
     * control calls made between imports do nothing.
     */
    private AbstractImportor mImporter;
    private OnImportingListener mImportListener;
    private Handler mWorkerHandler;
    /**
     * These are the message codes read by mHandler, and each one maps to a single listener
     * callback.
     */
    private static final int Prepare = 0;
    private static final int Progress = 1;
    private static final int Fail = 2;
    private static final int Success = 3;
    private static final int Confirm = 4;

    private Handler mHandler;

    @Override
    public void onCreate() {
        // A Handler built with no Looper binds to the thread running onCreate, so listener
        // callbacks run there and never on the worker.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Prepare:
                        if (mImportListener != null)
                            mImportListener.prepare();
                        break;
                    case Progress:
                        if (mImportListener != null)
                            mImportListener.onProgress(msg.getData().getInt("progress"),
                                    msg.getData().getInt("count"));
                        break;
                    // A Fail sent by sendEmptyMessage carries no throwable, so onFail receives
                    // null in that case.
                    case Fail:
                        Throwable throwable = null;
                        if (msg.getData() != null) {
                            throwable = (Throwable) msg.getData().get("throwable");
                        }
                        if (mImportListener != null)
                            mImportListener.onFail(throwable);
                        break;
                    case Success:
                        if (mImportListener != null)
                            mImportListener.onSuccess();
                        break;
                    case Confirm:
                        Footprint f = msg.getData().getParcelable("footprint");
                        if (mImportListener != null)
                            mImportListener.onConfirm(f);
                        break;
                }
            }
        };
        // The service has one worker thread, and posts run in order, so a second doImport waits
        // until the first import has finished.
        HandlerThread workerThread = new HandlerThread(TAG);
        workerThread.start();
        mWorkerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * The listener is stored right away and the work is queued, so this returns before importing
     * starts. The listener field is read again at each send, so replacing or clearing it affects
     * messages not yet sent.
     */
    public void doImport(final Context context, final File file, final OnImportingListener listener) {
        setOnImportingListener(listener);
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mImportListener != null) {
                    mHandler.sendEmptyMessage(Prepare);
                }
                // The importer is picked from the lowercased path, for example "/sdcard/Trip.GPX"
                // becomes "/sdcard/trip.gpx", so letter case in the name does not change the
                // choice.
                mImporter = AbstractImportor.newInstance(context,
                        file.getAbsolutePath().toLowerCase());
                // A file of a type no importer reads imports nothing and ends as a failed one.
                if (mImporter == null) {
                    if (mImportListener != null)
                        mHandler.sendEmptyMessage(Fail);
                    return;
                }
                // Each footprint the importer asks about is put in a bundle and posted as a
                // Confirm message, and the client's answer comes back through the skip and
                // overwrite methods.
                mImporter
                        .setOnConfirmListener(new AbstractImportor.OnConfirmListener() {

                            @Override
                            public void onConfirm(Footprint f) {
                                if (mImportListener != null) {
                                    Message msg = new Message();
                                    msg.what = Confirm;
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("footprint", f);
                                    msg.setData(bundle);
                                    mHandler.sendMessage(msg);
                                }
                            }

                        });
                // Counts arrive as (finished, count), so a call of (3, 10) becomes a Progress
                // message with progress=3 and count=10.
                mImporter
                        .setOnPorgressListener(new AbstractImportor.OnPorgressListener() {

                            @Override
                            public void onProgress(int finished, int count) {
                                if (mImportListener != null)
                                    progress(finished, count);
                            }
                        });
                try {
                    mImporter.doImport(file);
                    // Success is sent only when doImport returns without throwing.
                    if (mImportListener != null) {
                        mHandler.sendEmptyMessage(Success);
                    }
                } catch (Exception e) {
                    // The exception is logged, then stored in the bundle as a Serializable and
                    // passed to onFail.
                    Log.e(TAG, e.getMessage(), e);
                    if (mImportListener != null) {
                        Message failmsg = new Message();
                        failmsg.what = Fail;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("throwable", e);
                        failmsg.setData(bundle);
                        mHandler.sendMessage(failmsg);
                    }
                } finally {
                    // The importer is cleared whatever the outcome, so later cancel, skip or
                    // overwrite calls find nothing to forward to.
                    mImporter = null;
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops queued imports that have not started and lets the worker
        // thread end.
        mWorkerHandler.getLooper().quit();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * This asks the running importer to stop, then waits on the caller's thread until the worker
     * thread ends or 500 ms pass, whichever comes first. An interrupt during the wait is only
     * logged.
     */
    public void cancel() {
        if (mImporter != null) {
            mImporter.cancel();
        }
        try {
            mWorkerHandler.getLooper().getThread().join(500);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * This and the three answer methods below forward to the importer only while an import is
     * running, and otherwise do nothing.
     */
    public void skipAll() {
        if (mImporter != null)
            mImporter.skipAll();
    }

    public void overwriteAll() {
        if (mImporter != null)
            mImporter.overwriteAll();
    }

    public void skipOnce() {
        if (mImporter != null)
            mImporter.skipOnce();
    }

    public void overwriteOnce() {
        if (mImporter != null)
            mImporter.overwriteOnce();
    }

    /**
     * onBind returns this binder, and getService hands clients this service instance for direct
     * calls.
     */
    public class LocalBinder extends Binder {
        public ImportService getService() {
            return ImportService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setOnImportingListener(OnImportingListener listener) {
        mImportListener = listener;
    }

    /**
     * This runs on the worker thread and packs both numbers into a Progress message for mHandler.
     */
    private void progress(int step, int count) {
        Message msg = new Message();
        msg.what = Progress;
        Bundle data = new Bundle();
        data.putInt("progress", step);
        data.putInt("count", count);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

}
