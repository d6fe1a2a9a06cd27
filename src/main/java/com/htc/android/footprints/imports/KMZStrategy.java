/*
 * Imports footprints from a zipped archive. It reads the "doc.kml" entry and parses it into
 * Footprint objects. For each footprint that checkDuplicate accepts, it copies the picture and
 * audio entries the footprint names out of the archive into the image and voice directories, then
 * adds or updates the footprint through mManager. Progress is reported after each footprint. A
 * cancel flag, checked between footprints, stops the loop, closes the archive and ends the import
 * with an exception. Each extraction proceeds only when isInDirectory finds the canonical target
 * path under the canonical destination directory.
 */
package com.htc.android.footprints.imports;

import android.content.Context;
import android.util.Log;

import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.utils.AsyncDeleteFileUtil;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.utils.voice.FootprintVoiceManager;
import com.htc.android.footprints.vo.Footprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class KMZStrategy extends AbstractImportor {
    private static final String TAG = "KMZStrategy";

    public KMZStrategy(Context context) {
		super(context);
	}
	
	@Override
	public void doImport(File kmz) throws Exception {
		ZipFile zipFile = new ZipFile(kmz);
		// Without a "doc.kml" entry the archive is closed and FileNotFoundException is thrown
		// before any footprint is touched.
		ZipEntry kml = zipFile.getEntry("doc.kml");
		if (kml == null) {
			zipFile.close();
			throw new FileNotFoundException();
		}
		InputStream in = zipFile.getInputStream(kml);
		Footprint[] feet;
		try {
		    // On a parse failure the archive is closed before the exception is rethrown; the entry
		    // stream is closed in finally either way.
		    feet = KMLUtil.parseKML(null, new BufferedReader(new InputStreamReader(in, "UTF-8")));
		} catch (Exception e) {
			zipFile.close();
			throw e;
		} finally {
			in.close();
		}

		int total = feet.length;
		// One 4096-byte buffer is reused for every picture and audio copy in this import.
		byte[] buffer = new byte[4096];
		int idx = 0;
		for (Footprint f : feet) {
			// Only footprints for which checkDuplicate returns true get files extracted and saved;
			// the others still count toward progress.
			boolean needSave = checkDuplicate(f);
			if (needSave) {
			    if (f.mPicFileName!=null) {
			        ZipEntry jpg = zipFile.getEntry(f.mPicFileName);
                    // An entry missing from the archive leaves mPicPath unset. A name like
                    // "../x.jpg" resolves outside the image directory and is skipped.
                    if (jpg!=null && isInDirectory(FootprintImageManager.getDirectory(),
                            FootprintImageManager.getDirectory() + File.separator + jpg.getName())) {
                        String target = FootprintImageManager.getDirectory() + File.separator + jpg.getName();
                        AsyncDeleteFileUtil.skipFile(new File(target));
                        InputStream jpgInput = zipFile.getInputStream(jpg);
                        FileOutputStream out = new FileOutputStream(target);
                        int len=0;
                        while ((len = jpgInput.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                        // Syncing forces the bytes to storage before the footprint's path points
                        // at the file.
                        out.getFD().sync();
                        out.close();  
                        jpgInput.close();
                        f.mPicPath = target;
                    }
			    }
			    
			    if (f.mAudioFileName!=null) {
                    ZipEntry amr = zipFile.getEntry(f.mAudioFileName);
                    if (amr!=null && isInDirectory(FootprintVoiceManager.getDirectory(),
                            FootprintVoiceManager.getDirectory() + File.separator+amr.getName())) {
                        String target = FootprintVoiceManager.getDirectory() + File.separator+amr.getName();
                        AsyncDeleteFileUtil.skipFile(new File(target));
                        InputStream amrInput = zipFile.getInputStream(amr);
                        FileOutputStream out = new FileOutputStream(target);
                        try {
                            int len=0;
                            while ((len = amrInput.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }
                            out.flush();
                            out.getFD().sync();
                        } catch (Exception e) {
                            // A failed audio copy ends the import with its error; this footprint
                            // is not saved.
                            Log.e(TAG, e.getMessage(),e);
                            zipFile.close();
                            throw e;
                        } finally {
                            try {out.close();} catch(Exception e){
                                Log.e(TAG, e.getMessage(),e);
                            }
                            amrInput.close();
                        }

                        f.mAudioPath = target;
                    }
                }
			    
				// A footprint already known to mManager is modified with the imported data;
				// otherwise it is added as new.
				if (mManager.isExistFootprint(f)) {
					mManager.modifyFootprintbyImport(f);
				} else {
					mManager.addFootprint(f);
				}
			}
			
			// Cancel is checked after the current footprint is saved, so that footprint is kept,
			// but no progress is reported for it.
			if (isCancel) break;
			notifyProgress(++idx, total);
		}
		zipFile.close();
		if (isCancel) {
			// The flag is reset before throwing so the next import on this instance does not start
			// cancelled.
			isCancel = false;
			throw new Exception("user cancel");
		} 
	}

	/**
	 * A separator is appended before canonicalising and ensured at the end, so the prefix test is
	 * bounded by the directory. With base "/a/img/", "/a/img/x" passes, "/a/img2/x" fails, and
	 * "/a/img/../x" canonicalises to "/a/x" and fails.
	 */
	private static boolean isInDirectory(String dir, String target) throws IOException {
		String base = new File(dir + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return new File(target).getCanonicalPath().startsWith(base);
	}
}
