package com.garnefen;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.garnefen.recolor.RecolorImageView;
import com.garnefen.utils.SafePromise;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class STNativeUtils extends ReactContextBaseJavaModule {

    ReactApplicationContext context;

    public STNativeUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "STNativeUtils";
    }

    /**
     * Looks up the MediaStore DATA column for the URI and returns the first row's path. It returns
     * null when the query fails, yields no cursor or has no rows, since each of these throws
     * inside the try. The cursor is closed in every case.
     */
    private String resolveContentUriToFilePath(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        catch (Exception e){
            Log.d("RN Java Log", e.toString());
            return null;
        }
        finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Creates DCIM/Camera under the external storage root when it is missing; the result of mkdirs
     * is not checked.
     */
    private void fixMediaDir(){
        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard != null){
            File mediaDir = new File(sdCard, "DCIM/Camera");
            if (!mediaDir.exists()){
                mediaDir.mkdirs();
            }
        }
    }

    @ReactMethod
    public void calcModeHueFromBase64(String base64String, Promise promise){
        try {
            Bitmap bitmap = STImageManipulator.buildBitmapFromBase64(base64String);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Only every tenth pixel in each direction is sampled, so a 25x25 image contributes
            // just the 3x3 pixels at offsets 0, 10 and 20.
            int stepSizePixels = 10;
            int[] anglebins = new int[8];

            for (int x=0; x < width; x+=stepSizePixels){
                for (int y=0; y< height; y+=stepSizePixels){
                    int pixelColor = bitmap.getPixel(x, y);
                    float[] hsv = new float[3];
                    Color.colorToHSV(pixelColor, hsv);
                    // colorToHSV gives a hue in [0, 360), so dividing by 45 maps it to one of
                    // eight bins; for example, a hue of 100 lands in bin 2.
                    int angleIdx = (int)(hsv[0]/45.0f);
                    if (angleIdx<0){angleIdx*=-1;}
                    if (angleIdx>=0 && angleIdx<anglebins.length) {
                        anglebins[angleIdx] += 1;
                    }
                }
            }

            int maxIdx=0;
            int maxVal=0;
            for (int i=0; i<anglebins.length;i+=1){
                // The strict comparison means a tie keeps the lower-numbered bin.
                if (anglebins[i]>maxVal){
                    maxIdx = i;
                    maxVal = anglebins[i];
                }
            }

            // Returns the bin centre rounded down, so bin 2 (hues 90 to 135) gives 112.
            int modeAngle = maxIdx*45 + 22;
            promise.resolve(modeAngle);
        }
        catch (Exception e){
            promise.reject(e.getMessage(), e);
        }
    }

    @ReactMethod
    public void getImageFileDimensions(String filePath, Promise promise){
        try {
            WritableNativeArray returnVal = new WritableNativeArray();
            int[] dimensions = STImageManipulator.getImageDimensions(filePath);
            int rotation = STImageManipulator.getCameraPhotoOrientation(filePath);
            // A 90 or 270 degree orientation swaps width and height so that the upright size is
            // reported; for example, a 4000x3000 file with rotation 90 reports [3000, 4000].
            if (rotation==90 || rotation==270){
                int temp = dimensions[0];
                dimensions[0] = dimensions[1];
                dimensions[1] = temp;
            }
            returnVal.pushInt(dimensions[0]);
            returnVal.pushInt(dimensions[1]);
            promise.resolve(returnVal);
        }
        catch (Exception e){
            promise.reject(e);
        }
    }

    @ReactMethod
    public void applyColoring(String base64, float hueDegrees, float saturationPercentage, Promise rawPromise){

        final SafePromise promise = new SafePromise(rawPromise);
        try{
            Bitmap inputImage = STImageManipulator.buildBitmapFromBase64(base64);
            // The output has the input's size and pixel config. It is filled by drawing the input
            // once through the hue and saturation filter, using an identity matrix so nothing
            // moves or scales.
            Bitmap outputImage = Bitmap.createBitmap(inputImage.getWidth(), inputImage.getHeight(), inputImage.getConfig());
            Canvas canvas = new Canvas(outputImage);
            Paint paint = new Paint();
            ColorFilter filter = RecolorImageView.buildColorFilter(hueDegrees, saturationPercentage);
            paint.setColorFilter(filter);
            canvas.drawBitmap(inputImage, new Matrix(), paint);
            promise.resolve(STImageManipulator.buildBase64FromBitmap(outputImage));
        }
        catch (Throwable throwable){
            promise.reject(throwable.getMessage(), throwable);
        }
    }

    @ReactMethod
    public void resizeImageWithMaxPixels(final String filePath, final int maxNumberOfPixels, Promise rawPromise) {

        final SafePromise promise = new SafePromise(rawPromise);

        class ResizeImageWithMaxPixelsTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                String path;
                // A content URI has no direct file path, so it is resolved through MediaStore
                // before the dimensions are read.
                if (filePath.contains("content://")) {
                    path = resolveContentUriToFilePath(Uri.parse(filePath));
                } else {
                    path = filePath;
                }

                int[] dimensions = STImageManipulator.getImageDimensions(path);

                int originalWidth = dimensions[0];
                int originalHeight = dimensions[1];
                int desiredWidth = originalWidth;
                int desiredHeight = originalHeight;
                int originalNumPixels = originalWidth * originalHeight;

                if (originalNumPixels > maxNumberOfPixels) {
                    // Scaling both sides by the square root of the ratio scales the area by the
                    // ratio itself. For example, 4000x3000 (12,000,000 pixels) with a limit of
                    // 3,000,000 gives scale 0.5 and 2000x1500. Truncation to int keeps the product
                    // at or below the limit.
                    double scale = Math.sqrt(maxNumberOfPixels / (double) originalNumPixels);
                    desiredWidth = (int) (originalWidth * scale);
                    desiredHeight = (int) (originalHeight * scale);
                }

                Bitmap bitmap = null;
                // A decode failure rejects and returns early, since every later step needs a
                // decoded bitmap.
                try {
                    bitmap = STImageManipulator.decodeFile(path, desiredWidth, desiredHeight);
                } catch (Exception e) {
                    promise.reject(e.getMessage(), e);
                    return null;
                }

                // The bitmap is turned by the orientation angle before the size checks below, so
                // those checks see the output orientation.
                int angle = STImageManipulator.getCameraPhotoOrientation(path);
                bitmap = STImageManipulator.rotate(bitmap, angle);

                // From here on the *Height variables describe the output width and the *Width ones its height
                if (angle != 90 && angle != 270) {
                    int temp = originalWidth;
                    originalWidth = originalHeight;
                    originalHeight = temp;

                    temp = desiredWidth;
                    desiredWidth = desiredHeight;
                    desiredHeight = temp;
                }

                // Now, let's find out if we need to resize further
                boolean alreadyWithinDimensions = true;

                // If the decoded bitmap still holds more pixels than allowed, it is scaled to the
                // computed size. Because of the swap above, that size is passed as output width,
                // then output height.
                int pixels = bitmap.getWidth() * bitmap.getHeight();
                if (pixels > maxNumberOfPixels) {
                    bitmap = STImageManipulator.resizeBitmap(bitmap, desiredHeight, desiredWidth);
                }
                // wasResized and the reported size depend on whether the computed target differs
                // from the original, not on whether resizeBitmap ran. When no scaling was needed,
                // both pairs are equal and the original size is reported.
                if (originalHeight != desiredHeight) {
                    originalHeight = desiredHeight;
                    originalWidth = desiredWidth;
                    alreadyWithinDimensions = false;
                }

                String base64 = STImageManipulator.buildBase64FromBitmap(bitmap);

                WritableMap returnMap = Arguments.createMap();

                returnMap.putString("base64", base64);
                // Because of the swap, originalHeight holds the output width and originalWidth its
                // height. For example, a 4000x3000 file with angle 0, scaled to 2000x1500, reports
                // width 2000 and height 1500.
                returnMap.putInt("width", originalHeight);
                returnMap.putInt("height", originalWidth);
                returnMap.putBoolean("wasResized", !alreadyWithinDimensions);
                promise.resolve(returnMap);

                return null;
            }
        }
        ResizeImageWithMaxPixelsTask task = new ResizeImageWithMaxPixelsTask();
        task.execute();
    }

    @ReactMethod
    public void addWatermark(String base64input, Callback callback) {


        try {
            Bitmap inputImage = STImageManipulator.buildBitmapFromBase64(base64input);

            int inputimage_width = inputImage.getWidth();
            int inputimage_height = inputImage.getHeight();
            Bitmap watermarkImage;

            // The watermark drawable is picked by the first threshold that both sides exceed,
            // checked from largest to smallest. A 1000x500 image fails the first test and gets
            // watermark2.
            if (inputimage_width >1120 && inputimage_height >560) {
                watermarkImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark1);
            }

            else if (inputimage_width >840 && inputimage_height >420) {
                watermarkImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark2);
            }

            else if (inputimage_width >560 && inputimage_height >280) {
                watermarkImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark3);
            }

            else {
                // Images with a width of at most 560 or a height of at most 280 are passed back
                // unchanged, with a null error.
                callback.invoke(null, base64input);
                return;
            }

            Bitmap finalImage = STImageManipulator.watermarkWithImage(inputImage, watermarkImage);
            String base64String =  STImageManipulator.buildBase64FromBitmap(finalImage);
            callback.invoke(null, base64String);
        }
        catch(OutOfMemoryError e) {
            // Out of memory is reported with its own fixed message and no result argument, so
            // callers can tell it apart from other errors.
            callback.invoke("out of memory error");
        } catch (Exception e) {
            // e.g. input that is not Base64, or bytes that decode to no picture
            callback.invoke("AddWatermark error: unexpected error: " + e.getMessage());
        }


    }

    @ReactMethod
    public void mixInputOutput(String input, String output, double alpha, Callback callback) {

        try {
            Bitmap inputBitmap = STImageManipulator.buildBitmapFromBase64(input);
            // Each step that yields null gets its own error message, naming whether the input, the
            // output or the mixing failed. Alpha is passed to mixBitmapsWithAlpha unchanged.
            if(inputBitmap == null) {
                callback.invoke("MixInputOutput error: could not build input from b64");
                return;
            }

            Bitmap outputBitmap = STImageManipulator.buildBitmapFromBase64(output);
            if(outputBitmap == null) {
                callback.invoke("MixInputOutput error: could not build output from b64");
                return;
            }

            Bitmap mixedBitmap = STImageManipulator.mixBitmapsWithAlpha(inputBitmap, outputBitmap, alpha);
            if(mixedBitmap == null) {
                callback.invoke("MixInputOutput error: could not mix images.");
                return;
            }

            String base64String =  STImageManipulator.buildBase64FromBitmap(mixedBitmap);
            callback.invoke(null, base64String);
        }
        catch(OutOfMemoryError e) {
            callback.invoke("out of memory error");
        } catch (Exception e) {
            callback.invoke("MixInputOutput error: unexpected error: " +e.getMessage());
        }
    }



    @ReactMethod
    public void sha256Base64(String base64, Promise promise)  {
        try {
            // Decoding with Base64.DEFAULT throws IllegalArgumentException on malformed input,
            // which is rejected with its own code below.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes);
            bytes = digest.digest();
            // The format width of twice the byte count pads the hex string to 64 characters,
            // keeping leading zero bytes that BigInteger would drop. Signum 1 keeps the number
            // non-negative, so a digest starting with 0x00 0x0f prints as "000f...".
            String sha256 = String.format("%0" + (bytes.length*2) + "x", new BigInteger(1, bytes));
            promise.resolve(sha256);
        } catch (IllegalArgumentException e){
            promise.reject("sha256Base64 IllegalArgumentException", e);
        }catch (NoSuchAlgorithmException e){
            promise.reject("sha256Base64 NoSuchAlgorithmException", e);
        } catch (Exception e) {
            promise.reject(e.getMessage(), e);
        }
    }


}
