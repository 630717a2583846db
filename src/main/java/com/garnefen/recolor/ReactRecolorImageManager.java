package com.garnefen.recolor;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ReactRecolorImageManager extends SimpleViewManager<RecolorImageView> {
  ThemedReactContext context;


  @Override
  public RecolorImageView createViewInstance(final ThemedReactContext context) {
    // Creates and returns the instance of the recolor image view
    return new RecolorImageView(context);
  }

  /**
   * Prop names must match the props set from JS. A null src is ignored by the view, so the current
   * image stays.
   */
  @ReactProp(name = "src")
  public void setSource(RecolorImageView view, String url) {
    view.setSource(url);
  }

  @ReactProp(name = "angle")
  public void setAngle(RecolorImageView view, float angle) {
    view.setAngle(angle);
  }

  /**
   * When the prop is removed, React Native passes the default 1, the view's own, which gives the
   * image its colours back.
   */
  @ReactProp(name = "saturation", defaultFloat = 1f)
  public void setSaturation(RecolorImageView view, float saturation) {
    view.setSaturation(saturation);
  }

  @Override
  public String getName() {
    // Tag name for React
    return REACT_CLASS;
  }

  /**
   * Must match the native component name used on the JS side.
   */
  public static final String REACT_CLASS = "RCTRecolorImageView";

}
