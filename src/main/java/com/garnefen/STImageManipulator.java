/*
 * Static bitmap helpers for the app's image work: bounded decoding from disk, centre cropping to
 * an aspect ratio, scaling with a one-entry cache, blending, text and image watermarks, rotation
 * from EXIF orientation, JPEG file output and Base64 conversion. Methods take and return
 * android.graphics.Bitmap, and drawing methods copy the source onto a new canvas bitmap instead of
 * drawing on it. The only shared state is the static resize cache, which holds its input weakly
 * and its output softly so either may be collected.
 */
package com.garnefen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class STImageManipulator {

    /**
     * Decodes in two passes: the first reads only the image bounds, the second decodes with a
     * power-of-two inSampleSize chosen so the result stays at least as large as the requested size
     * in both dimensions.
     */
    public static Bitmap decodeFile(String filename, int width, int height) throws Exception {
        // Decode image size
        File fileToDecode = new File(filename);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileToDecode);
            BitmapFactory.decodeStream(fis, null, o);
        } finally {
            fis.close();
        }
        Log.d("RN Java Log", "decodeFile with sizes " + width + " x " + height);
        Log.d("RN Java Log", "detected image of " + o.outWidth + " x " + o.outHeight);

        int sampleSize = 1;
        // For example a 4000 x 3000 file asked for 1000 x 1000 gives scale max(0.25, 0.333) =
        // 0.333, log2(1/0.333) = 1.58 floored to 1, so inSampleSize is 2 and the result is 2000 x
        // 1500. When one side already fits, scale exceeds 1, the exponent goes negative and the
        // cast gives 0, which BitmapFactory treats like 1.
        if (o.outHeight > height || o.outWidth > width) {
            double scale = Math.max((double) width / (double) o.outWidth, (double) height / (double) o.outHeight);
            sampleSize = (int) Math.pow(2, (int) Math.floor((Math.log(scale) * -1) / Math.log(2)));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = null;

        try {
            // A fresh stream is opened because the bounds pass consumed the first one.
            fis = new FileInputStream(fileToDecode);
            bitmap = BitmapFactory.decodeStream(fis, null, options);
        } finally {
            fis.close();
        }

        // decodeStream returns null for data it cannot decode; this turns that into a checked
        // exception for the caller.
        if (bitmap == null) {
            throw new Exception("JavaException5: Could not read file " + filename);
        }

        STImageManipulator.printBitmapStats(bitmap, "scaledReadFromDisk");
        return bitmap;
    }

    /**
     * Centre-crops to the formWidth:formHeight aspect ratio at the largest size that fits, without
     * scaling; for example 4000 x 3000 into 1 x 1 gives ratio min(4000, 3000) = 3000 and a 3000 x
     * 3000 crop starting at x 500, y 0.
     */
    public static Bitmap cropBitmapIntoFormFactor(Bitmap bitmap, int formWidth, int formHeight) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        double ratioMax = Math.min(bitmapWidth / (double) formWidth, bitmapHeight / (double) formHeight);
        int cropWidth = (int) (formWidth * ratioMax);
        int cropHeight = (int) (formHeight * ratioMax);

        // build the final crop
        return Bitmap.createBitmap(bitmap, Math.abs(bitmapWidth - cropWidth) / 2, Math.abs(bitmapHeight - cropHeight) / 2, cropWidth, cropHeight);
    }

    /**
     * Scales both sides by one factor so the result fits within maxWidth x maxHeight and never
     * enlarges; for example 3000 x 2000 within 1000 x 1000 gives max 3.0 and 1000 x 666, truncated
     * rather than rounded.
     */
    public static int[] calcShrinkDimensionsWithin(int width, int height, int maxWidth, int maxHeight) {
        int newWidth = width;
        int newHeight = height;
        double max = Math.max(width / (double) maxWidth, height / (double) maxHeight);
        if (max > 1.0) {
            newWidth = (int) (newWidth / max);
            newHeight = (int) (newHeight / max);
        }
        return new int[]{ newWidth, newHeight };
    }

    /**
     * One-entry cache for resizeBitmapWithCache; the weak input reference never keeps a caller's
     * bitmap alive, and the soft output reference can be cleared under memory pressure.
     */
    static WeakReference<Bitmap> resizeCacheInputBitmap = new WeakReference<>(null);
    static SoftReference<Bitmap> resizeCacheOutputBitmap = new SoftReference<>(null);
    /**
     * -1 marks that no entry has been stored yet.
     */
    static int resizeCacheTargetWidth = -1;
    static int resizeCacheTargetHeight = -1;

    public static Bitmap resizeBitmapWithCache(Bitmap bitmap, int newWidth, int newHeight) {
        /**
         * Check if we have a bitmap of the same size using a cache.
         */
        if(resizeCacheInputBitmap.get() == bitmap && resizeCacheTargetWidth == newWidth && resizeCacheTargetHeight == newHeight && resizeCacheOutputBitmap.get() != null) {
            // A hit needs the same bitmap object, compared by identity, and the same target size;
            // an equal-looking but different bitmap misses.
            return resizeCacheOutputBitmap.get();
        }

        /**
         * Create a new version of the bitmap with the needed size and update the cache.
         */
        Bitmap resultBitmap = STImageManipulator.resizeBitmap(bitmap, newWidth, newHeight);

        // A miss replaces the single entry, so alternating between two inputs or two sizes
        // recomputes every time.
        resizeCacheTargetWidth = newWidth;
        resizeCacheTargetHeight = newHeight;
        resizeCacheInputBitmap = new WeakReference<>(bitmap);
        resizeCacheOutputBitmap = new SoftReference<>(resultBitmap);

        return resultBitmap;
    }

    public static Bitmap resizeBitmap(Bitmap originalBitmap, int newWidth, int newHeight) {
        // Filtering is on, so scaling is smoothed; aspect ratio follows only from the sizes the
        // caller passes.
        return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
    }

    /**
     * The result has the overlay's size and config; the background is stretched to fill it, then
     * the overlay is drawn on top at alpha opacity * 255 clamped to 0..255, so opacity 0.4 gives
     * 102.
     */
    public static Bitmap mixBitmapsWithAlpha(Bitmap backgroundBitmap, Bitmap overlayBitmap, double opacity) {
        Bitmap resultBitmap = Bitmap.createBitmap(overlayBitmap.getWidth(), overlayBitmap.getHeight(), overlayBitmap.getConfig());
        Rect backgroundRect = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        Canvas canvas = new Canvas(resultBitmap);

        int backgroundAlpha = clamp((int) (opacity * 255.0));
        Paint paint = new Paint();

        canvas.drawBitmap(backgroundBitmap, null, backgroundRect, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setAlpha(backgroundAlpha);
        canvas.drawBitmap(overlayBitmap, 0f, 0f, paint);

        return resultBitmap;
    }

    /**
     * Copies the source into a new bitmap and draws text whose baseline starts at coords; alpha is
     * set after color, so it replaces the color's own alpha.
     */
    public static Bitmap watermarkWithText(Bitmap sourceBitmap, String text, Point coords, int color, int alpha, int size, boolean underline) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setUnderlineText(underline);
        canvas.drawText(text, coords.x, coords.y, paint);
        return resultBitmap;
    }

    /**
     * Places the watermark in the bottom-right corner; for example a 200 x 100 mark on 1000 x 800
     * starts at 800, 700. A mark larger than the source starts at 0 and is cut off at the right or
     * bottom edge.
     */
    public static Bitmap watermarkWithImage(Bitmap sourceBitmap, Bitmap watermarkBitmap) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        int imageWatermarkWidth = watermarkBitmap.getWidth();
        int imageWatermarkHeight = watermarkBitmap.getHeight();
        int startX = Math.max(0, width - imageWatermarkWidth);
        int startY = Math.max(0, height - imageWatermarkHeight);

        Bitmap resultBitmap = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
        canvas.drawBitmap(watermarkBitmap, startX, startY, null);

        return resultBitmap;
    }

    private static void printBitmapStats(Bitmap bitmap, String name) {
        Log.d("RN Java Log", "Bitmap " + name + " " + bitmap.getWidth() + " x " + bitmap.getHeight());
    }

    public static void saveBitmapToFile(Bitmap bitmap, String absolutePath) throws Exception {
        // Uses the highest JPEG quality.
        STImageManipulator.saveBitmapToFile(bitmap, absolutePath, 100);
    }

    /**
     * Always writes JPEG whatever the file extension. On failure the stream close is attempted and
     * the first exception rethrown; on success a close failure reaches the caller.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String absolutePath, int quality) throws Exception {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(absolutePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            // keep the original failure; a failing close is ignored here
            try {
                out.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
        out.close();
    }

    /**
     * True when the source is wider in aspect than the target, so width is the binding limit; for
     * example 4000 x 3000 (1.33) against 1000 x 1000 (1.0) gives true, and equal ratios give
     * false.
     */
    public static boolean isWidthConstrainingDimension(int realSourceWidth, int realSourceHeight, int targetWidth, int targetHeight) {
        double sourceRatio = (double) realSourceWidth / (double) realSourceHeight;
        double targetRatio = (double) targetWidth / (double) targetHeight;
        return sourceRatio > targetRatio;
    }

    /**
     * Keeps a value in the 0..255 range used for Paint alpha.
     */
    public static int clamp(int val) {
        return val < 0 ? 0 : val > 255 ? 255 : val;
    }

    /**
     * JPEG at quality 90 drops any transparency; NO_WRAP keeps the Base64 text on one line.
     */
    public static String buildBase64FromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    public static Bitmap buildBitmapFromBase64(String base64Picture) {
        // DEFAULT decoding accepts both wrapped and unwrapped input, such as the output of
        // buildBase64FromBitmap; bytes that are not an image make decodeStream return null.
        byte[] decodedString = Base64.decode(base64Picture, Base64.DEFAULT);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
    }

    public static int[] getImageDimensions(Uri uri) {
        // Only the path part of the URI is used, so it has to name a file on disk.
        String absolutePath = new File(uri.getPath()).getAbsolutePath();
        return STImageManipulator.getImageDimensions(absolutePath);
    }

    public static int[] getImageDimensions(String absolutePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header; outWidth and outHeight stay -1 when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absolutePath, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Rotates about the centre, so 90 or 270 swaps width and height; degree 0, a null bitmap or
     * running out of memory during the copy return the input unchanged.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        Bitmap outBitmap = bitmap;
        if (degree != 0 && outBitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degree, (float) outBitmap.getWidth() / 2, (float) outBitmap.getHeight() / 2);
            try {
                Bitmap rotateBitmap = Bitmap.createBitmap(outBitmap, 0, 0, outBitmap.getWidth(), outBitmap.getHeight(), m, true);
                if (outBitmap != rotateBitmap) {
                    outBitmap = rotateBitmap;
                }
            } catch (OutOfMemoryError ex) {
                // silently fail
            }
        }
        return outBitmap;
    }

    /**
     * Maps the EXIF orientation tag to the degrees to pass to rotate; mirrored orientations, a
     * missing tag and read failures all give 0.
     */
    public static int getCameraPhotoOrientation(String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }
}
