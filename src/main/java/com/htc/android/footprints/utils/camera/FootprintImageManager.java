/*
 * Writes captured footprint photos as JPEGs into a thumbnails folder under the chosen storage
 * root, registers images in the media store, and loads, scales and caches images for display.
 * getFootprintImage drives the capture path: it reads the captured file's path through the
 * intent's URI, decodes it downsampled, crops the centre, scales it to 400x400 and passes it to
 * forceWriteToFile, which writes the file and then syncs it through FootprintUtils. Scaled
 * thumbnails are kept as FastBitmapDrawable entries in the instance's synchronized map, keyed by
 * prefix, size and file name. Callers release them by prefix, keyword or all at once.
 * createScaledBitmap and copyBitmap draw a source into a caller-supplied or new RGB_565 bitmap
 * through a pooled scale matrix.
 */
package com.htc.android.footprints.utils.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.android.footprints.utils.StorageUtil;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers to write, load, scale and cache the images used by footprints.
 */
public class FootprintImageManager {
	private static final String TAG ="FootprintImageManager";
    /**
     * Gates the debug logs in roundOrientation and hasExternalStorage.
     */
    private static final boolean DEBUG = true;

    /**
     * Appended both to the StorageUtil root in getDirectory and to the internal or external root
     * in checkFsWritable.
     */
    public static final String IMAGE_PATH = "/.footprints/thumbnails";

    /**
     * Content URI that addImage inserts new image rows into.
     */
    private static Uri sStorageURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private static FootprintImageManager sInstance = null;

    /**
     * Values may be null: clearCache and clearCachebyKeyword null an entry but keep its key, so a
     * later get returns null and the image is reloaded on demand.
     */
    public Map<String, FastBitmapDrawable> cachedMap = Collections
            .synchronizedMap(new HashMap<String, FastBitmapDrawable>());

    private String[] projection = new String[] { MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.DATE_ADDED, };

    /**
     * Created lazily on the first call; getFootprintImage reaches the write helpers through this
     * instance.
     */
    public static FootprintImageManager getInstance() {
        if (sInstance == null) 
            sInstance = new FootprintImageManager();
        return sInstance;
    }

    /**
     * The photos directory is the storage root followed by "/.footprints/thumbnails"; both write
     * paths and getFootprintImage's returned path build on it.
     */
    public static String getDirectory() {
        return StorageUtil.getStorageDirectory() + IMAGE_PATH;
    }

    /**
     * Picks a decode sample size so that both sides stay at or above min where possible. Example:
     * w=2048, h=1536, min=400 gives candidates 5 and 3, so 5. Width 2048/5=409 is still at least
     * 400, so there is no change, but height 1536/5=307 falls below, so the result drops to 4 (512
     * by 384). Images smaller than min on both sides yield 0, which is raised to 1.
     */
    private static int computeSampleSize(final BitmapFactory.Options options,
            final int min) {
        int w = options.outWidth;
        int h = options.outHeight;

        int candidateW = w / min;
        int candidateH = h / min;
        int initialSize = Math.max(candidateW, candidateH);
        if (initialSize == 0) {
            initialSize = 1;
        } else {
            if (initialSize > 1 && (w > min) && (w / initialSize) < min)
                --initialSize;
            if (initialSize > 1 && (h > min) && (h / initialSize) < min)
                --initialSize;
            Log.v(TAG, "for w/h " + w + "/" + h + " returning "
                    + initialSize + "(" + w / initialSize + " / " + h
                            / initialSize);
        }
        return initialSize;
    }

    /**
     * Force write photo to file
     */
    public boolean forceWriteToFile(ContentResolver resolver, Bitmap photo,
            String savedPhotoName) {
        // Returns false without writing if any argument is null, or if the JPEG write fails;
        // forceSync runs only after a successful write.
        if (photo != null && resolver != null && savedPhotoName != null) {
            String savedPhotoPath = getDirectory() + File.separator
                    + savedPhotoName;
            if (!writeToFile(photo, savedPhotoPath))
                return false;
            FootprintUtils.forceSync(resolver, savedPhotoName);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Writes the bitmap as JPEG at quality 85 to the exact path given; the caller supplies the
     * full path, and the parent folder must already exist.
     */
    public boolean writeToFile(Bitmap photo, String savedPhotoPath) {
        FileOutputStream fos = null;
        if (photo == null)
            return false;

        try {
            File file = new File(savedPhotoPath);
            fos = new FileOutputStream(file);
            photo.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            // Flushing and then syncing the descriptor makes the bytes reach storage before true
            // is returned and before forceSync runs.
            fos.flush();
            FileDescriptor fd = fos.getFD();
            fd.sync();
            fos.close();
            // Clearing the reference after a successful close stops the finally block from closing
            // the stream a second time.
            fos = null;
        } catch (IOException e) {
            Log.e(TAG, "write photo to external storage error!");
            e.printStackTrace();         
            return false;
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return true;
    }
    
    /**
     * Force write photo to file
     */
    public boolean forceWriteToFile(ContentResolver resolver, byte[] photo,String savedPhotoName) {
        // Unlike the bitmap variant, this one also runs removeErrorExif on the written file's full
        // path after the sync.
        if (photo.length != 0 && resolver != null && savedPhotoName != null) {
            if (!writeToFile(photo, savedPhotoName))
                return false;
            FootprintUtils.forceSync(resolver, savedPhotoName);
            FootprintUtils.removeErrorExif(getDirectory()+File.separator+savedPhotoName);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Takes a bare file name and writes it inside getDirectory(). A null array writes nothing and
     * still returns true; any exception is logged and gives false.
     */
    public boolean writeToFile(byte[] photo, String savedPhotoName) {
        FileOutputStream fos = null;
        try {
        	
            if (photo != null){
            	File file = new File(getDirectory()+File.separator+savedPhotoName);
            	   fos = new FileOutputStream(file);
             	   fos.write(photo);
             	  fos.flush();
           		   fos.getFD().sync();
           		   fos.close();
           		   fos = null;
            }
            return true;
        } catch (Exception e) {
        	Log.e(TAG, e.toString());
         } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return false;
    }

    // check if external or internal sd card filesystem is writable
    private static boolean checkFsWritable(boolean isExternal) {
        String directoryName = null;
        if (isExternal) {
            directoryName = FootprintConstant.EXTERNAL_STORAGE + IMAGE_PATH;
        } else {
            directoryName = FootprintConstant.INTERNAL_STORAGE + IMAGE_PATH;
        }
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        File f = new File(directoryName, ".probe");
        try {
            if (f.exists())
                f.delete();
            if (!f.createNewFile())
                return false;
            f.delete();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Insert a row for the given Image.
     */
    public Uri addImage(final ContentResolver cr, final String story,
            final String description, final long dateTaken,
            final Location location, final int leftexif, final String savePath,
            final String savedPhotoName) {

        // MIME type is fixed to JPEG, DISPLAY_NAME is the story plus ".jpg", and the orientation
        // column takes leftexif as given.
        ContentValues createValues = new ContentValues(7);
        createValues.put(Images.Media.TITLE, story);
        createValues.put(Images.Media.DISPLAY_NAME, story + ".jpg");
        createValues.put(Images.Media.DESCRIPTION, description);
        createValues.put(Images.Media.DATE_TAKEN, dateTaken);
        createValues.put(Images.Media.MIME_TYPE, "image/jpeg");
        createValues.put(Images.Media.ORIENTATION, leftexif);

        // The folder is created so the bucket columns below describe a real directory.
        File create = new File(savePath);
        if (!create.exists()) {
            create.mkdirs();
        }

        // Values for the datebase column (Image).
        final String fullPath = create.toString().toLowerCase();
        // Bucket values come from the lowercased folder: for a save path ending in "thumbnails",
        // bucket_display_name is "thumbnails" and bucket_id is the hash of the whole lowercased
        // path.
        final String folderName = create.getName().toLowerCase();
        createValues.put("bucket_id", fullPath.hashCode());
        createValues.put("bucket_display_name", folderName);

        // Latitude and longitude are set only when a location is given; otherwise those columns
        // are left out of the row.
        if (location != null) {
            createValues.put(Images.Media.LATITUDE, location.getLatitude());
            createValues.put(Images.Media.LONGITUDE, location.getLongitude());
        }

        // The DATA column, the on-disk path, is set only when both the folder and the file name
        // are known.
        if (savePath != null && savedPhotoName != null) {
            String data_fullPath =savePath + File.separator + savedPhotoName;
            createValues.put(Images.ImageColumns.DATA, data_fullPath);
        }
        
        return cr.insert(sStorageURI, createValues);
    }

    /**
     * Snaps an angle to the nearest quarter turn, treating -1 as 0. Example: 100 is below 135, so
     * it maps to 90; 320 is not below 315, so it maps to 0. Other negative inputs keep their sign
     * after % and fall into the first branch, giving 0.
     */
    public static int roundOrientation(int orientationInput) {
        int orientation = orientationInput;
        if (orientation == -1) {
            orientation = 0;
        }
        orientation = orientation % 360;
        int retVal;
        if (orientation < (0 * 90) + 45) {
            retVal = 0;
        } else if (orientation < (1 * 90) + 45) {
            retVal = 90;
        } else if (orientation < (2 * 90) + 45) {
            retVal = 180;
        } else if (orientation < (3 * 90) + 45) {
            retVal = 270;
        } else {
            retVal = 0;
        }

        if (DEBUG)
            Log.d(TAG, "map orientation " + orientationInput + " to " + retVal);
        return retVal;
    }

    /**
     * Checks external storage with write access required.
     */
    public static boolean hasStorage() {
        boolean isExternal = true;
        return hasExternalStorage(isExternal);
    }

    public static boolean hasStorage(boolean requireWriteAccess) {
        // SettingInfo.isUseExternalStorage selects which storage is checked.
        return SettingInfo.isUseExternalStorage ? hasExternalStorage(requireWriteAccess)
                : hasInternalStorage(requireWriteAccess);
    }

    /**
     * Probes the internal thumbnails directory for writability through checkFsWritable;
     * requireWriteAccess is not consulted.
     */
    public static boolean hasInternalStorage(boolean requireWriteAccess) {
        boolean isExternal = false;
        return checkFsWritable(isExternal);
    }

    /**
     * Mounted with write access required gives the result of the probe. Mounted without that
     * requirement gives true, as does read-only mounted when write access is not required. Every
     * other state gives false.
     */
    public static boolean hasExternalStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();
        if (DEBUG)
            Log.d(TAG, "state is " + state);

        boolean retVal = true;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (requireWriteAccess) {
                boolean isExternal = true;
                boolean writable = checkFsWritable(isExternal);
                if (DEBUG)
                    Log.d(TAG, "writable is " + writable);
                return writable;
            }
        } else if (!requireWriteAccess
                && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            retVal = true;
        } else {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Returns null instead of throwing when the context has no resolver or the provider rejects
     * the query with UnsupportedOperationException.
     */
    public static Cursor query(final Context context, final Uri uri,
            final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        try {
            final ContentResolver resolver = context.getContentResolver();
            return resolver == null ? null : resolver.query(uri, projection,
                    selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }

    /**
     * Decodes the file at full size. A missing file or failed decode falls back to the
     * photo_not_available resource; only an OutOfMemoryError yields null.
     */
    public Bitmap getImage(File file, Context context) {
        Bitmap bm = null;
        try {
            if (file == null || !file.exists()) {
                bm = null;
            } else {
                try {
                    bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bm == null) {
                        bm = BitmapFactory.decodeResource(context
                                .getResources(), R.drawable.photo_not_available);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, ex.getMessage(), ex);
                    System.gc();
                }
            }
            if (bm == null) {
                bm = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.photo_not_available);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bm = null;
            System.gc();
        }
        return bm;
    }

    /**
     * Decodes with the given sample size, using the placeholder resource when the file is missing
     * or unreadable, then scales the result to ww by hh. The decoded bitmap is recycled unless the
     * scaled copy is that same object. Returns null only after an OutOfMemoryError.
     */
    public Bitmap getScaledImage(File file, Context context, int ww, int hh,
            boolean filter, int sampleSize) {
        Bitmap bm = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = false;
        opt.inScaled = false;

        opt.inSampleSize = sampleSize;
        try {
            if (file != null && file.exists()) {
                try {
                    bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                    if (bm == null) {
                        bm = BitmapFactory.decodeResource(context
                                .getResources(), R.drawable.photo_not_available);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, ex.getMessage(), ex);
                    bm = null;
                }
            }

            if (bm == null) {
                bm = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.photo_not_available);
            }

            Bitmap tmpImage = Bitmap.createScaledBitmap(bm, ww, hh, filter);
            // a source already of that size comes back as the scaled copy itself
            if (bm != null && bm != tmpImage) {
                bm.recycle();
                bm = null;
            }

            return tmpImage;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bm = null;
            System.gc();
        }
        return bm;
    }

    /**
     * @param bitmap
     *            is an dest bitmap to get image.
     */
    public Bitmap getScaledImage(Bitmap bitmap, File file, Context context,
            int ww, int hh, int sampleSize, boolean filter) {
        // Decodes like the overload above, but draws the result into the bitmap argument through
        // createScaledBitmap. A null argument makes copyBitmap allocate a new RGB_565 bitmap.
        Bitmap bm = null;
        Bitmap tmpImage;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = false;
        opt.inScaled = false;

        opt.inSampleSize = sampleSize;
        if (file != null && file.exists()) {
            try {
                bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.photo_not_available);
                }
            } catch (Exception ex) {
                Log.w(TAG, ex.getMessage(), ex);
                bm = null;
            }
        }

        if (bm == null) {
            bm = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.photo_not_available);
        }

        tmpImage = createScaledBitmap(bitmap, bm, ww, hh, filter);

        // copyBitmap always draws into a separate bitmap, so the decoded source can be recycled
        // unconditionally.
        if (bm != null) {
            bm.recycle();
            bm = null;
        }

        return tmpImage;
    }

    public boolean isCached(String prefix, String filename, int width, int height) {
        // Key format is prefix_width_height_filename, e.g. "grid_96_96_/photos/a.jpg"; a key whose
        // value was nulled by a clear counts as not cached.
        String cacheKey = prefix + "_" + width + "_" + height + "_" + filename;

        if (cachedMap.get(cacheKey) == null)
            return false;
        else
            return true;
    }

    public boolean isCached(String filename) {
        if (cachedMap.get(filename) == null)
            return false;
        else
            return true;
    }

    /**
     * Recycles and nulls every entry whose key starts with the prefix and an underscore, logging
     * the external bytes allocated before and after. Keys stay in the map, so later lookups see
     * null and reload.
     */
    public synchronized void clearCache(String prefix) {
        Log.d(TAG,
                "Howard - before clear cache:"
                        + VMRuntime.getRuntime().getExternalBytesAllocated());
        for (String key : cachedMap.keySet()) {
            if (key.startsWith(prefix + "_")) {
                FastBitmapDrawable bm = cachedMap.get(key);
                if (bm != null) {
                    cachedMap.put(key, null);
                    bm.recycle();
                }
            }
        }
        Log.d(TAG,
                "Howard - aftr clear cache:"
                        + VMRuntime.getRuntime().getExternalBytesAllocated());
    }

    /**
     * Removes every entry from the map without recycling their bitmaps, unlike clearCache.
     */
    public synchronized void clearAllCache() {
        cachedMap.clear();
    }

    /**
     * Nulls only the first key found that ends with the keyword, then stops; the map's iteration
     * order decides which key that is when several match. The bitmap is not recycled.
     */
    public synchronized void clearCachebyKeyword(String keyword) {
        for (String key : cachedMap.keySet()) {
            if (key != null && key.endsWith(keyword)) {
                cachedMap.put(key, null);
                break;
            }
        }
    }

    /**
     * Preloads one thumbnail with a fixed sample size of 8. Returns false when the key already
     * holds a drawable, when the file is missing, or when an error is caught. It returns true
     * after a load attempt that threw nothing, even if decoding produced no bitmap.
     */
    public synchronized boolean cachedScaledFastImage(String prefix,
            int width, int height, String filename)
    {
        boolean isSuccess = false;
        String cacheKey = prefix + "_" + width + "_" + height + "_" + filename;

        if (cachedMap.get(cacheKey) == null && new File(filename).exists()) {
            try {
                Bitmap bm;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDither = false;
                opt.inScaled = false;

                opt.inSampleSize = 8;
                bm = BitmapFactory.decodeFile(filename, opt);

                if (bm != null) {
                    Bitmap tmp = Bitmap.createScaledBitmap(bm, width, height,
                            false);

                    // createScaledBitmap may hand back the source when sizes match; recycling it
                    // then would kill the cached bitmap.
                    if (tmp != bm)
                        bm.recycle();

                    FastBitmapDrawable result = new FastBitmapDrawable(tmp);
                    cachedMap.put(cacheKey, result);
                }
                isSuccess = true;
            } catch (java.lang.OutOfMemoryError oome) {
                System.gc();
                isSuccess = false;
            } catch (Exception ex) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    public synchronized Drawable getScaledFastImage(String prefix,
            String filename, int width, int height) {

        // Default sample size of 4 decodes at a quarter of the width and height.
        Drawable result = getScaledFastImage(prefix, filename, width, height,
                4);
        return result;
    }

    public synchronized Drawable getScaledFastImage(String prefix,
            String filename, int width, int height, int sampleSize) {
        FastBitmapDrawable result = null;
            
        if (filename == null || filename.length() == 0) {
            return null;
        }

        // Key is prefix_width_height_filename with the sample size appended directly, e.g.
        // "grid_100_100_/a/b.jpg4".
        String cacheKey = new StringBuilder(prefix).append("_").append(width)
                .append("_").append(height).append("_").append(filename)
                .append(sampleSize).toString();

        result = cachedMap.get(cacheKey);

        if (result == null) {
            Bitmap bm = null;

            if ( (new File(filename)).exists() == true ) {
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inDither = false;
                    opt.inScaled = false;

                    opt.inSampleSize = sampleSize;
                    // RGB_565 stores 2 bytes per pixel instead of 4, halving thumbnail memory but
                    // dropping alpha.
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;

                    bm = BitmapFactory.decodeFile(filename, opt);

                } catch (java.lang.OutOfMemoryError oome) {
                    Log.w(TAG, oome.getMessage(), oome);
                    bm = null;
                    System.gc();
                } catch (Exception ex) {
                }
            }

            // Nothing is cached when the file is missing or decoding fails, so null is returned
            // and the next call retries.
            if (bm != null) {
                try {
                    Bitmap tmp = Bitmap.createScaledBitmap(bm, width, height, false);
                    if (tmp != bm)
                        bm.recycle();
                    result = new FastBitmapDrawable(tmp);
                    cachedMap.put(cacheKey, result);

                } catch (OutOfMemoryError oome) {
                    Log.w(TAG, oome.getMessage(), oome);
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Drawable that draws its bitmap at the canvas origin at natural size, ignoring bounds, alpha
     * and colour filters, and reports itself opaque. The cache methods wrap scaled bitmaps in it.
     */
    public static class FastBitmapDrawable extends Drawable {

        private Bitmap mBitmap;

        /**
         * Frees the pixels; clearCache calls this before dropping the drawable, after which it
         * cannot be drawn meaningfully.
         */
        public void recycle() {
            mBitmap.recycle();
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public FastBitmapDrawable(Bitmap b) {
            mBitmap = b;
        }

        @Override
        public void draw(Canvas canvas) {
            try{
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        public int getWidth() {
            return mBitmap.getWidth();
        }

        public int getHeight() {
            return mBitmap.getHeight();
        }
    }

    /**
     * Single-slot pool for the matrix used by createScaledBitmap; volatile so a matrix put back by
     * one thread is seen by others.
     */
    private static volatile Matrix sScaleMatrix;

    /**
     * Maps the region (destx, desty, width, height) of source through m into dest. The mapped
     * rectangle sets the size of a newly created RGB_565 dest. Example: an 800x600 source with
     * scale 0.25 maps to 0,0,200,150, so a null dest becomes a 200x150 bitmap.
     */
    public static Bitmap copyBitmap(Bitmap dest, Bitmap source, int destx,
            int desty, int width, int height, Matrix m, boolean filter) {
        Canvas canvas = new Canvas();
        android.graphics.Rect srcR = new Rect(destx, desty, destx+width, desty+height);
        RectF dstR = new RectF(0, 0, width, height);
        RectF deviceR = new RectF();
        m.mapRect(deviceR, dstR);
        int neww = Math.round(deviceR.width());
        int newh = Math.round(deviceR.height());
        // Shifting by the mapped rectangle's top-left keeps content that m would move off the
        // origin inside the bitmap.
        canvas.translate(-deviceR.left, -deviceR.top);
        canvas.concat(m);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        // Anti-aliasing is enabled only when m rotates or skews, since rectangle edges then fall
        // between pixels.
        if (!m.rectStaysRect()) {
            paint.setAntiAlias(true);
        }
        if(dest == null)
    		dest = Bitmap.createBitmap(neww, newh, Bitmap.Config.RGB_565);
        canvas.setBitmap(dest);
        canvas.drawBitmap(source, srcR, dstR, paint);
        return dest;
    }
    
    public static Bitmap createScaledBitmap(Bitmap dest, Bitmap src, int dstWidth, int dstHeight, boolean filter) {

        Matrix m;
        // Taking the pooled matrix and clearing the slot means two callers never scale with the
        // same matrix at once; a new one is made when the slot is empty.
        synchronized (Bitmap.class) {
            // small pool of just 1 matrix
            m = sScaleMatrix;
            sScaleMatrix = null;
        }

        if (m == null) {
            m = new Matrix();
        }

        final int width = src.getWidth();
        final int height = src.getHeight();
        // Scale factors are destination over source per axis: 800x600 to 200x100 gives sx=0.25 and
        // sy=0.1667.
        final float sx = dstWidth / (float)width;
        final float sy = dstHeight / (float)height;
        m.setScale(sx, sy);
        Bitmap b;
        b = copyBitmap(dest, src, 0, 0, width, height, m, filter);

        // The matrix is put back only if the slot is still empty, so at most one matrix is pooled.
        synchronized (FootprintImageManager.class) {
            if (sScaleMatrix == null) {
                sScaleMatrix = m;
            }
        }
        return b;
    }
    
    /** 
     * Get footprint image.
     * @param data an intent holding the captured image.
     * @param resolver a resolver to get the captured image's path.
     * @return Path of the saved footprint image.
     */
    public static String getFootprintImage(Intent data, ContentResolver resolver) {
        // The capture intent's URI is resolved to a file path through the media store's DATA
        // column; the cursor is closed only when it has a first row.
        Uri uri = data.getData();

        String Path = null;
        if (uri != null) {
            String pathColumn = MediaStore.Images.Media.DATA;
            Cursor c = resolver.query(uri, null, null, null,
                    null);
            if (c != null && c.moveToFirst()) {
                int pathIndex = c.getColumnIndexOrThrow(pathColumn);
                Path = c.getString(pathIndex);
                c.close();
            }
        }
        // Capture size picks a base of 480 by 320 in the matching orientation. Example: 1920 wide
        // by 2560 tall is portrait, so min = min(2560/480, 1920/320) = min(5, 6) = 5.
        int w = data.getIntExtra("capture_width", 0);
        int h = data.getIntExtra("capture_height", 0);
        int hBase=0,wBase=0;
        if ( h > w ) {
            hBase = 480;
            wBase = 320;
        } else {
            hBase = 320;
            wBase = 480;
        }
        int min = Math.min(h/hBase, w/wBase);
        // Finds the smallest exponent whose power of two reaches min, then subtracts 2 when above
        // 2: for min=5, c climbs to 3 (8 >= 5) and ends at 1.
        int c=1;
        while (Math.pow(2, c) < min)
            c++;
        if (c > 2)
            c -= 2;
        int inSampleSize;
        // Integer division of the capture size by the base size; for the 1920x2560 example this
        // gives 5.
        if (h > w) {
            inSampleSize = Math.min(h/480, w/320);
        } else {
            inSampleSize = Math.min(h/320, w/480);
        }

        // Keeps 280/480 of the height and 280/320 of the width for portrait; if the decoded bitmap
        // were 384 wide by 512 tall, this crops 336x298 starting at x=24, y=107.
        float heightRatio = (float) 280 / hBase;
        float widthRatio = (float) 280 / wBase;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        Bitmap bmp = BitmapFactory.decodeFile(Path, options);

        int reducedHeight, reducedWidth, x,y=0; 
        reducedHeight = (int)(heightRatio*bmp.getHeight());
        reducedWidth = (int)(widthRatio*bmp.getWidth());
        x = (bmp.getWidth() - reducedWidth)/2;
        y = (bmp.getHeight() - reducedHeight)/2;
        Bitmap croppedBmp = Bitmap.createBitmap(bmp, x, y, reducedWidth, reducedHeight);
        bmp.recycle();
        bmp = null;
        // The centred crop is stretched to a fixed 400x400 square whatever its aspect ratio.
        Bitmap finalBmp = Bitmap.createScaledBitmap(croppedBmp, 400, 400, true);
        croppedBmp.recycle();
        croppedBmp = null;
        // The current time in milliseconds names the file, so two captures in the same millisecond
        // would share a name.
        String current_time = String.valueOf(System.currentTimeMillis());
        String photo_name = current_time + ".jpg";
        getInstance().forceWriteToFile(resolver, finalBmp, photo_name);
        finalBmp.recycle();
        finalBmp = null;
        // The returned path is where forceWriteToFile wrote the file, even if that write returned
        // false.
        return new StringBuilder().append(getDirectory()).append(File.separator).append(photo_name).toString();
    }
}
