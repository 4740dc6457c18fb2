package com.ey.performance.android.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.content.MemoryManager;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.utils.BitmapUtils;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A {@code BitmapFactory} decodes {@code Bitmap} object from a byte array or file. When it creates a {@code Bitmap}, it
 * will try to use {@code Bitmap} objects from the {@code BitmapPool}.
 *
 */
@Singleton
public class BitmapFactory
{
    /**
     * The largest {@code Bitmap} object supported by the Android device.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * The pool of {@code Bitmap} objects that this {@code BitmapFactory} uses for decoding images.
     */
    @Inject BitmapPool _bitmapPool;

    /**
     * An object to perform file services.
     */
    @Inject FileUtils _fileUtils;

    /**
     *  An object to perform bitmap services.
     */
    @Inject BitmapUtils _bitmapUtils;

    /**
     * An object to perform device services.
     */
    @Inject static DeviceUtils _deviceUtils;

    /**
     * An instance of {@code SettingsService}.
     */
    @Inject SettingsService _settingService;

    /**
     * An instance of {@code FolioViewModel}.
     */
    @Inject FolioViewModel _model;

    /**
     * The memory manager that is notified when decoding runs out of memory.
     */
    @Inject MemoryManager _memoryManager;

    /**
     * Creates a BitmapFactory
     */
    @Inject
    public BitmapFactory()
    {
        // Fills the injected fields from the application graph, so an instance created directly
        // with new has its collaborators before first use.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /*----------------------------------------------------------------------------------------------------------------*/
    /* Decoding operations to create a Bitmap                                                                         */
    /**
     * Decodes an {@code Asset} into a {@code Bitmap} without taking a {@code Bitmap} from the {@code BitmapPool}.
     *
     * @param pub             An {@code Article} object.
     * @param layer           The overlay layer.
     * @param lifecycleState  The lifecycle state passed to the memory manager on out of memory.
     * @param sourceAsset     The {@code Asset} to decode.
     * @param options         The options to decode a {@code Bitmap} with. This should be null if you are decoding an
     *                        image for the first time. If you are reusing a {@code Bitmap} you should pass back in the
     *                        options.
     *
     * @return The options to decode a bitmap with.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(final Article pub,
                                                              final Overlay layer,
                                                              final IContentLifecycle.LifecycleState lifecycleState,
                                                              final Asset sourceAsset,
                                                              android.graphics.BitmapFactory.Options options)
    {
        // Stays null if decoding throws OutOfMemoryError, so the returned options then carry no
        // bitmap.
        android.graphics.Bitmap bitmap = null;
        // Options passed back with no bitmap are used as given, including their existing sample
        // size.
        if (options == null)
        {
            // Will decode the image for the first time.
            options = new android.graphics.BitmapFactory.Options();
            // Mutable output lets a later call hand this bitmap back through inBitmap.
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(sourceAsset.size);
        }
        else if (options.inBitmap != null)
        {
            // Reuse the existing image only when it has the asset's full size.
            if (options.inSampleSize != 1 ||
                    (sourceAsset.size.width != options.inBitmap.getWidth()) ||
                    (sourceAsset.size.height != options.inBitmap.getHeight()))
            {
                // Reuse needs sample size 1 and an exact size match; a 1024x768 bitmap is recycled
                // for a 1024x769 asset. The caller must stop drawing the old bitmap once this
                // runs.
                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(sourceAsset.size);
            }
        }

        // Decode the asset...

        // First, remove the file decoration.
        String filePath = sourceAsset.uri.getPath();

        try
        {
            // With inBitmap set, the decoder tries to write into that bitmap instead of allocating
            // a new one.
            bitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
        }
        catch (OutOfMemoryError e)
        {
            // If we have an out of memory, we notify the memory manager.
            _memoryManager.onOutOfMemory(layer, lifecycleState);
        }

        // Keep the decoded bitmap so that it can be reused on the next call.
        options.inBitmap = bitmap;

        // The caller reads the decoded bitmap from options.inBitmap; null there means the decode
        // produced nothing.
        return options;
    }

    /**
     * Decodes a file into a {@code RefCountedBitmap}.
     * Each call to this method should be matched with a call to {@code RefCountedBitmap#release()}
     * @param filePath   The path to the decoded file.
     * @return Returns a {@code RefCountedBitmap} that has default options. If we were unable to decode the file,
     * null will be returned.
     */
    public RefCountedBitmap decodeFile(final String filePath)
    {
        // Normalizing the file path is needed when there are certain unicode characters in the file path.
        String normalizedFilePath = _fileUtils.normalizeUnicodeInFilePath(filePath);
        // Bounds-only decode: reads the size without allocating pixels.
        Dimension Dimension       = getDimensions(normalizedFilePath);
        // For example, 5000x3000 with a 2048 limit gives 4, so the scaled size is 1250x750.
        int inSampleSize          = getMinimumInSampleSize(Dimension);
        Dimension scaledDimension = getScaledDimensions(Dimension, inSampleSize);
        android.graphics.BitmapFactory.Options options = null;
        android.graphics.Bitmap decodedBitmap = null;
        RefCountedBitmap bitmap   = null;

        // Only full-size decodes draw on the pool. When the pool has no bitmap for this size,
        // nothing is decoded and null is returned.
        if (inSampleSize == 1)
        {
            bitmap = _bitmapPool.getBitmap(scaledDimension, android.graphics.Bitmap.Config.ARGB_8888, false);

            if (bitmap != null)
            {
                options        = _bitmapUtils.createOptionsToRecycle(bitmap.getBitmap(), inSampleSize);
                // The decoder can return null or a different bitmap instead of filling the one
                // supplied; only the same object counts as success.
                decodedBitmap = android.graphics.BitmapFactory.decodeFile(normalizedFilePath, options);

                // Carefully check to make sure we got the bitmap back that we wanted.
                if (decodedBitmap != null && decodedBitmap == bitmap.getBitmap())
                {
                    bitmap.setOptions(options);
                }
                else
                {
                    // Gives back this method's reference to the pooled bitmap before the caller
                    // receives null.
                    bitmap.release();
                    bitmap = null;
                }
            }
        }
        else
        {
            // Scaled decodes get a freshly allocated bitmap, so no inBitmap is supplied.
            options        = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            decodedBitmap = android.graphics.BitmapFactory.decodeFile(normalizedFilePath, options);
            // Wraps the new bitmap so its lifetime is counted through the pool.
            bitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
        }

        // Check to see if it failed.
        if (bitmap == null)
        {
            // Log that we failed to decode the file.
            DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                      "BitmapFactory.decodeFile failed.");
        }

        // A non-null result holds one reference that the caller must release.
        return bitmap;
    }

    /**
     * Decodes an array of bytes into a {@code RefCountedBitmap}.
     * Each call to this method should be matched with a call to {@code RefCountedBitmap#release()}
     *
     * @param data    The array of bytes which we are going to decode.
     * @param offset  Offset to position of the start of image-data.
     * @param length  The number of bytes in {@code data} to use when decoding.
     */
    public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length)
    {
        // Reads only the bounds of the given byte range.
        Dimension Dimension = getDimensions(data, offset, length);
        int inSampleSize          = getMinimumInSampleSize(Dimension);
        Dimension scaledDimension = getScaledDimensions(Dimension, inSampleSize);
        android.graphics.BitmapFactory.Options options = null;
        android.graphics.Bitmap decodedBitmap = null;
        RefCountedBitmap bitmap = null;

        // Same rule as decodeFile: pooling only at full size, and null when the pool has nothing.
        if (inSampleSize == 1)
        {
            // Check the pool to see if we can decode to a pooled bitmap
            bitmap = _bitmapPool.getBitmap(scaledDimension, android.graphics.Bitmap.Config.ARGB_8888, false);

            if (bitmap != null)
            {
                options        = _bitmapUtils.createOptionsToRecycle(bitmap.getBitmap(), 1);
                // Success only when the decoder filled the pooled bitmap itself.
                decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

                // Carefully check to make sure we got the bitmap back that we wanted.
                if (decodedBitmap != null && decodedBitmap == bitmap.getBitmap())
                {
                    bitmap.setOptions(options);
                }
                else
                {
                    // On a mismatch both this message and the general failure message below are
                    // logged.
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                              "BitmapFactory.decodeByteArray failed.");
                    bitmap.release();
                    bitmap = null;
                }
            }
        }
        else // The image has to be scaled down.
        {
            // Decode without pooling
            options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
            bitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
        }

        // Check to see if it failed.
        if (bitmap == null)
        {
            // Log that we failed to decode the file.
            DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                      "BitmapFactory.decodeFile failed.");
        }

        return bitmap;
    }
    /*----------------------------------------------------------------------------------------------------------------*/
    /* Helpers                                                                                                        */
    /**
     * Calculates the nearest power of 2 value for a {@code Bitmap} with a given {@code Dimension}.
     *
     * @param dimension The dimension of a {@code Bitmap}.
     * @return The minimum inSampleSize for a {@code Bitmap} object that too large for the Android device.
     */
    public int getMinimumInSampleSize(Dimension dimension)
    {
        // Stays 1 whenever both sides are at most MAX_BITMAP_SIZE.
        int sampleSize    = 1;

        // Determines if the bitmap is too large to decode. If it is, find the smallest sample size we could use.
        if (dimension.width > MAX_BITMAP_SIZE || dimension.height > MAX_BITMAP_SIZE)
        {
            double sizeFactor;
            // When the sides are equal the height branch runs, with the same result.
            if (dimension.width > dimension.height)
            {
                // For a width of 5000 and a limit of 2048: ceil(2.44) = 3.
                sizeFactor = Math.ceil((double) dimension.width/MAX_BITMAP_SIZE);
            }
            else
            {
                sizeFactor = Math.ceil((double) dimension.height/MAX_BITMAP_SIZE);
            }

            // Rounds the factor up to a power of two, because the decoder rounds other sample
            // sizes down and could leave the result above the limit. For a factor of 3: log2(3) ≈
            // 1.58, ceil gives 2, so the sample size is 4.
            sizeFactor = Math.ceil(Math.log((int)sizeFactor)/ Math.log(2));
            sampleSize = (int) Math.pow(2, sizeFactor);
        }

        return sampleSize;
    }

    /**
     * Calculates the dimension of a {@code Bitmap} after it has been scaled- with the size reduced by the
     * {@code inSampleSize}.
     *
     * @param dimension     The dimension of a {@code Bitmap}.
     * @param inSampleSize  The sample size we are going to scale the {@code Bitmap} down.
     * @throws              IllegalArgumentException if {@code inSampleSize} is less than one.
     * @return              The dimension of a {@code Bitmap} after it has been scaled.
     */
    public Dimension getScaledDimensions(Dimension dimension, int inSampleSize)
    {
        // Sample sizes below 1 are rejected.
        if (inSampleSize < 1)
        {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        if (inSampleSize == 1)
        {
            // Returns the same object, not a copy.
            return dimension;
        }
        else
        {
            // Integer division truncates: 4097x3000 at 2 gives 2048x1500.
            return new Dimension(dimension.width/inSampleSize, dimension.height/inSampleSize);
        }
    }

    /**
     * Generate a {@code RefCountedBitmap} from a source {@code RefCountedBitmap}.If {@code targetWidth} or
     * {@code targetHeight} does not match the dimensions of the source bitmap, returns a new scaled bitmap.
     *
     * @param sourceRefBitmap A {@code RefCountedBitmap} that needs to be scaled.
     * @param targetWidth     The target bitmap width.
     * @param targetHeight    The target bitmap height.
     * @return                A {@code RefCountedBitmap} that is scaled or the same as the source {@code RefCountedBitmap}
     *                        depending on {@code targetWidth} and {@code targetHeight}.
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap sourceRefBitmap, int targetWidth, int targetHeight)
    {
        // When the sizes already match, the source itself is returned and no pooled bitmap is
        // taken.
        if (targetWidth != sourceRefBitmap.getBitmap().getWidth() || targetHeight != sourceRefBitmap.getBitmap().getHeight())
        {
            // Target is taken from the pool at the exact target size in ARGB_8888.
            RefCountedBitmap scaledBitmap = _bitmapPool.getBitmap(new Dimension(targetWidth, targetHeight), android.graphics.Bitmap.Config.ARGB_8888, false);
            Canvas scaledBitmapCanvas     = new Canvas();
            Paint paint                   = new Paint();
            // Filtering smooths the result while scaling.
            paint.setFilterBitmap(true);

            scaledBitmapCanvas.setBitmap(scaledBitmap.getBitmap());
            // A null source rect draws the whole source stretched into the target rect.
            scaledBitmapCanvas.drawBitmap(sourceRefBitmap.getBitmap(), null, new Rect(0, 0, targetWidth, targetHeight), paint);
            // The canvas (drawBitmap) would have already resized the image to be (targetWidth, targetHeight).
            // Therefore, is not necessary to set the options for the scaled bitmap to be reused to resize.
            scaledBitmap.setOptions(null);

            return scaledBitmap;
        }
        else
        {
            // The same object is returned, so the caller holds one object for both the source and
            // the result.
            return sourceRefBitmap;
        }
    }

    /**
     * A factory method to create a copy of a {@code Bitmap} and a {@code RefCountedPdfBitmap} that holds it.
     *
     * @param sourceBitmap A {@code Bitmap} to be copied.
     * @return             A {@code RefCountedPdfBitmap} that contains a copy
     *                     of {@code sourceBitmap}, or null if {@code sourceBitmap} is null.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap sourceBitmap)
    {
        RefCountedPdfBitmap refCountedPdfBitmap = null;

        if (sourceBitmap != null)
        {
            // If the current device is already close to memory capacity, try flushing the bitmap object pool.
            if (!_bitmapPool.canCreateBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig()))
            {
                // Draining first frees pooled memory so the copy below has room to allocate.
                _bitmapPool.drain();
            }

            // The copy keeps the config and mutability of the source; the original stays with the
            // caller.
            sourceBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), sourceBitmap.isMutable()); // Make a copy of this bitmap.
            // Sample size 1 because the copy is full size; the options point at the copy so it can
            // later be reused as inBitmap.
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(sourceBitmap, 1);
            refCountedPdfBitmap = _bitmapPool.refCountPdfBitmap(sourceBitmap, options);
        }

        return refCountedPdfBitmap;
    }

    /*----------------------------------------------------------------------------------------------------------------*/
    /* Misc                                                                                                           */
    public void releaseResources(boolean isLowMemory)
    {
        // Passes the low-memory flag through unchanged.
        _bitmapPool.releaseResources(isLowMemory);
    }
    /*----------------------------------------------------------------------------------------------------------------*/
    /* Private helpers                                                                                                */
    /**
     * Gets the size of the bitmap that is to be decoded at filePath.
     *
     * @return A Dimension object that contains the decoded bitmap's (width, height)
     */
    private Dimension getDimensions(String filePath)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Only outWidth and outHeight are filled. No pixel memory is allocated, and the decode
        // call returns no bitmap.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(filePath, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Gets the size of the bitmap being constructed from the byte array.
     *
     * @return A Dimension object that contains the decoded bitmap's (width, height)
     */
    private Dimension getDimensions(byte[] data, int offset, int length)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Same bounds-only decode as for files, limited to the given range.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Gets the maximum supported size of a {@code Bitmap} object.
     *
     * @return 2048, or 4096 when the larger side of the display exceeds 2048 pixels.
     */
    private static int getMaxBitmapSize()
    {
        // Calculate the maximum
        int supportedBitmapSize = 2048;
        // Runs during class initialization, before any injection, so it reads system display
        // metrics directly rather than _deviceUtils.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // For example, 1080x1920 gives 2048 and 1440x2560 gives 4096.
        int maxDisplaySize = Math.max(dm.widthPixels, dm.heightPixels);
        if (maxDisplaySize > 2048)
        {
            if (maxDisplaySize > 2048 && maxDisplaySize <= 4096)
            {
                supportedBitmapSize = 4096;
            }
            else
            {
                // Displays above 4096 still get 4096, and an error is logged with the display
                // size.
                supportedBitmapSize = 4096;
                DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                          "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)",
                          maxDisplaySize);
            }
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                  "BitmapFactory.getMaxBitmapSize = %d",
                  supportedBitmapSize);

        return supportedBitmapSize;
    }
}
