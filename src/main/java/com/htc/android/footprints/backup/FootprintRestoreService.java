/*
 * Exports every stored footprint into one KMZ file in the app's cache directory for backup, and on
 * restore replaces the stored footprints with those read back from that file. initBackup writes
 * the file and only then hands the cache folder to the base service through addExtraFolder.
 * determineAction picks CONVERT only for a file with that exact base name while storage is
 * present, and convertData then re-imports it if the backup's version is not newer than the
 * running one. Both paths use FootprintManager for storage and KMLUtil for the KMZ format, and
 * wrap any failure in a RuntimeException.
 */
package com.htc.android.footprints.backup;

import android.util.Log;

import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.vo.Footprint;
import com.htc.util.backup.BackupRestoreService;
import com.htc.util.backup.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FootprintRestoreService extends BackupRestoreService {
    private static final String TAG = "FootprintRestoreService";
    /**
     * Restore files are matched by their lowercased base name, so this constant has to stay all
     * lowercase or no backup would ever match.
     */
    private static final String FILE_NAME = "footprints_backup.kmz";
    private String filepath;   
    public FootprintRestoreService() {
        super();
    }
    
    public void initBackup() {
        if(FootprintImageManager.hasStorage(true)) {
            // The path is set only when storage is present; if hasStorage(true) is false, nothing
            // is written and filepath stays null.
            filepath = this.getCacheDir().getAbsolutePath() + File.separator + FILE_NAME;
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(filepath);
                // Footprints are exported oldest first, ordered by create_time.
                ArrayList<Footprint> footList = FootprintManager.getInstance(getApplicationContext())
                    .getFootprintAll("create_time asc");
                KMLUtil.exportKMZForPCSync(getApplicationContext(), footList.toArray(new Footprint[footList.size()]), os);
                os.flush();
                // The folder is handed over only after the file has been fully written and
                // flushed.
                addExtraFolder(this.getCacheDir().getAbsolutePath() + File.separator);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if(os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e(TAG,e.getMessage(),e);
                    }
                }
            }
        }
    }
    
    public ActionType determineAction(String model, String version, String filename) throws Exception {
        // Keeps the text after the last separator, e.g. "/a/b/footprints_backup.kmz" gives
        // "footprints_backup.kmz"; with no separator lastIndexOf returns -1 and the whole name is
        // kept.
        String baseName = filename.substring(filename.lastIndexOf(File.separator)+1);
        if(FootprintImageManager.hasStorage(true)&&(baseName.toLowerCase().equals(FILE_NAME))) {
            return ActionType.CONVERT;
        } else {
            return ActionType.SKIP;
        }
    }
    
    
    
    
    public void convertData(String model, String version, String filename) {
        // mVersion comes from the base service; a backup whose version is newer than this one is
        // ignored and nothing changes.
        Version currentVersion = Version.parse(this.mVersion);
        Version resVersion = Version.parse(version);
        String baseName = filename.substring(filename.lastIndexOf(File.separator)+1);        
        if((baseName.toLowerCase().equals(FILE_NAME))&&(resVersion.lessEqualThan(currentVersion))) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(filename);
                Footprint[] footprints = KMLUtil.importKMZ(getApplicationContext(), in);
                // A backup that cannot be read gives no footprints, and the ones here are kept.
                if (footprints.length > 0)
                    FootprintManager.getInstance(this.getApplicationContext()).removeAllFootprint();
                // Footprints are added one by one, so a failure part-way leaves only the earlier
                // ones stored after the old set was removed.
                for(Footprint footprint:footprints) {
                    FootprintManager.getInstance(this.getApplicationContext()).addFootprint(footprint);
                }
            } catch (Exception e) {
                throw new RuntimeException(e); 
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG,e.getMessage(),e);
                    }
                } 
            }
         }
    }
}
