/*
 * Shows an image inside an inflated layout and recolours it with a colour matrix filter. A source
 * string is decoded into a bitmap according to its scheme. Angle and saturation are kept in
 * fields, and the whole filter is rebuilt from both whenever either one changes. Decoding failures
 * are sent to JavaScript as error events rather than thrown.
 */
package com.garnefen.recolor;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.bridge.ReactContext;
import com.garnefen.R;
import com.garnefen.STImageManipulator;
import com.garnefen.utils.DeviceEventUtils;

public class RecolorImageView extends FrameLayout {

  /**
   * With zero rotation and full saturation as defaults, the image shows unchanged until a prop is
   * set.
   */
  private float angle = 0;
  private float saturation = 1;
  private ReactContext context;


  public RecolorImageView(ReactContext context) {
    super(context);
    this.context = context;
    init(null);
  }


  private void init(AttributeSet set) {
    // The inflated layout must contain the ImageView with id recolor_imageview that the setters
    // look up and cast.
    inflate(context, R.layout.recolor_image, this);
  }

  public void setSource(String src) {
    // A null source keeps whatever bitmap is already shown.
    if (src==null) {
      return;
    }
    try {
      Bitmap bitmap = loadBitmapFromSrc(src);
      ((ImageView)findViewById(R.id.recolor_imageview)).setImageBitmap(bitmap);
    } catch (Exception e) {
      DeviceEventUtils.handleError(context, e.getMessage(), "RecolorImageView.java:setSource");
    }
  }

  public void setAngle(float newAngle) {
    angle = newAngle;
    updateImageView();
  }


  public void setSaturation(float newSaturation) {
    saturation = newSaturation;
    updateImageView();
  }

  private void updateImageView() {
    ((ImageView)findViewById(R.id.recolor_imageview)).setColorFilter(buildColorFilter(angle, saturation));
  }

  private Bitmap loadBitmapFromSrc(String src) throws Exception {
    Bitmap bitmap;
    if (src.startsWith("content://")) {
      bitmap = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), Uri.parse(src));
    } else if (src.startsWith("file://")) {
      bitmap = STImageManipulator.decodeFile(src.substring(7), 99999, 99999);
    } else {
      // Strip a data URI prefix, if any, before decoding the base64 payload
      if (src.indexOf("base64,") != -1) {
        // Skipping seven more characters passes "base64," itself, so "data:image/png;base64,XYZ"
        // becomes "XYZ".
        src = src.substring(src.indexOf("base64,") + 7);
      }
      bitmap = STImageManipulator.buildBitmapFromBase64(src);
    }
    return bitmap;
  }


  /**
   * Because of preConcat, colours are first converted from RGB to YUV. They are then rotated by
   * the angle in degrees around channel 0 (luma), which shifts hue, and are converted back before
   * saturation is applied last. An angle of 0 with saturation 1 gives roughly the identity.
   */
  public static ColorMatrixColorFilter buildColorFilter(float angle, float saturation) {
    ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.setRotate(0, angle);

    ColorMatrix conversionMatrix = new ColorMatrix();
    conversionMatrix.setRGB2YUV();
    colorMatrix.preConcat(conversionMatrix);

    ColorMatrix inverseConversionMatrix = new ColorMatrix();
    inverseConversionMatrix.setYUV2RGB();
    colorMatrix.postConcat(inverseConversionMatrix);

    ColorMatrix saturationColorMatrix = new ColorMatrix();
    saturationColorMatrix.setSaturation(saturation);
    colorMatrix.postConcat(saturationColorMatrix);

    return  new ColorMatrixColorFilter(colorMatrix);
  }
}
