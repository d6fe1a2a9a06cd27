/*
 * Starts ImportService, binds to it, and forwards import requests and user choices to it. Binding
 * uses flag 0, so it only attaches to the instance that startService created, and mImportService
 * stays null until onServiceConnected runs. An import requested before then is held in
 * importRunnable and posted once the connection arrives. Cancel, skip and overwrite calls made
 * before then are dropped. The listener is cached here and handed to each newly bound service, and
 * finish unbinds and stops the service.
 */
package com.htc.android.footprints.imports;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.htc.android.footprints.service.ImportService;

import java.io.File;

public class ImportFacade {
    private ImportService mImportService;

    private OnImportingListener mImportingListener;

    private Runnable importRunnable;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mImportService = ((ImportService.LocalBinder)service).getService();
            mImportService.setOnImportingListener(mImportingListener);
            if (importRunnable != null) {
                // Posting instead of running inline starts the deferred import after this callback
                // returns, on the thread that delivered it.
                Handler h = new Handler();
                h.post(importRunnable);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mImportService.setOnImportingListener(null);
            mImportService = null;
        }
    };

    /**
     * The service is called directly only if an earlier bind has already connected; otherwise the
     * request waits in importRunnable, and a later call replaces any pending one.
     */
    public void doImport(final Context context, final File file) {
        Intent i = new Intent(context, ImportService.class);
        context.getApplicationContext().startService(i);
        bind(context);
        if (mImportService != null) {
            mImportService.doImport(context, file, mImportingListener);
        } else {
            importRunnable = new Runnable() {
                @Override
                public void run() {
                    mImportService.doImport(context, file, mImportingListener);
                }
            };
        }

    }

    public void finish(Context context) {
        context = context.getApplicationContext();
        unBind(context);
        Intent i = new Intent(context, ImportService.class);
        context.stopService(i);
    }

    public void bind(Context context) {
        Intent i = new Intent(context, ImportService.class);
        context.getApplicationContext().bindService(i, mConnection, 0);
    }

    private void unBind(Context context) {
        // Clearing the pending runnable keeps a later bind from replaying an import requested
        // before finish.
        this.importRunnable = null;
        mImportService.setOnImportingListener(null);
        context.unbindService(mConnection);
        mImportService = null;
    }

    public void setOnImportingListener(OnImportingListener listener) {
        if (mImportService != null) {
            mImportService.setOnImportingListener(listener);
        }
        // Kept even while unbound, so onServiceConnected can attach it later.
        mImportingListener = listener;
    }

    public void cancel() {
        if (mImportService != null) {
            mImportService.cancel();
        }
    }

    public void skipAll() {
        if (mImportService != null)
            mImportService.skipAll();

    }

    public void skipOnce() {
        if (mImportService != null)
            mImportService.skipOnce();
    }

    public void overwriteAll() {
        if (mImportService != null)
            mImportService.overwriteAll();
    }

    public void overwriteOnce() {
        if (mImportService != null)
            mImportService.overwriteOnce();
    }

}
