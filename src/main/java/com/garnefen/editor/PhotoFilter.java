/*
 * Names the photo filters the editor offers. The trailing comments record each of the 24
 * constants' ordinal, from NONE at 0 to VIGNETTE at 23, so inserting or reordering constants
 * shifts every later number.
 */
package com.garnefen.editor;

public enum PhotoFilter {

  NONE, // 0
  AUTO_FIX, // 1
  BLACK_WHITE, // 2
  BRIGHTNESS, // 3
  CONTRAST, // 4
  CROSS_PROCESS, // 5
  DOCUMENTARY, // 6
  DUO_TONE, // 7
  FILL_LIGHT, // 8
  FISH_EYE, // 9
  FLIP_VERTICAL, // 10
  FLIP_HORIZONTAL, // 11
  GRAIN, // 12
  GRAY_SCALE, // 13
  LOMOISH, // 14
  NEGATIVE, // 15
  POSTERIZE, // 16
  ROTATE, // 17
  SATURATE, // 18
  SEPIA, // 19
  SHARPEN, // 20
  TEMPERATURE, // 21
  TINT, // 22
  VIGNETTE // 23

};
