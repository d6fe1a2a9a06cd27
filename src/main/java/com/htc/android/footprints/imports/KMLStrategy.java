/*
 * Imports footprints from a KML file, parsing it as UTF-8 into an array before touching storage.
 * Each footprint is then written through mManager, updating a stored one or adding a new one, with
 * progress reported after each item until the end or a cancel.
 */
package com.htc.android.footprints.imports;

import android.content.Context;
import android.util.Log;

import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.vo.Footprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class KMLStrategy extends AbstractImportor {

    private final static String TAG = "KMLStrategy";

    public KMLStrategy(Context context) {
        super(context);
    }

    @Override
    public void doImport(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        Footprint[] travelDatas;
        try {
            travelDatas = KMLUtil.parseKML(null, new BufferedReader(new InputStreamReader(fis, "UTF-8")));
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        int counter = 0;
        int total = travelDatas.length;
        for (Footprint travelData : travelDatas) {
            // Only footprints that checkDuplicate accepts are written, but rejected ones still
            // count toward progress.
            if (checkDuplicate(travelData)) {
                if (mManager.isExistFootprint(travelData)) {
                    mManager.modifyFootprintbyImport(travelData);
                } else {
                    mManager.addFootprint(travelData);
                }
            }
            // Cancel is checked after the write, so the current item is stored but not counted:
            // with three items and cancel set during the second, progress stops at 1 of 3.
            if (!this.isCancel) {
                notifyProgress(++counter, total);
            } else
                break;
        }
        if (this.isCancel) {
            // The flag is reset before throwing so the next import starts uncancelled.
            this.isCancel = false;
            throw new Exception("cancel");
        }
    }
}
