package com.telrinor.songs.lasthits;

/**
 * Hands on the attribute arrays that aapt makes in R, under the names the views read.
 */
final class AttrResources {

  private AttrResources() { }

  static final class styleable {

    /** The attributes of {@link AspectRatioImageView}, in the order of res/values/attrs.xml. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private styleable() { }
  }
}
