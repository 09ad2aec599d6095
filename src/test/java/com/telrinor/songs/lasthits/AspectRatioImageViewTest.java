/*
 * Tests that AspectRatioImageView, measured with exact specs, follows its drawable's 2:1 shape
 * and, with a widthRatio, takes a share of an ancestor found through limitViewId. view builds the
 * view from an attribute set, as a layout would, and gives it a 200x100 drawable. measure runs one
 * measure pass and answers "WxH", so each case is a single string comparison.
 */
package com.telrinor.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /** A view built as a layout builds it, showing a 200x100 drawable. */
  private static AspectRatioImageView view(String adjust, String widthRatio) {
    // limitViewId names android.R.id.content; only the second test gives an ancestor that id, and
    // in the first test the view has no parent at all.
    AspectRatioImageView view = new AspectRatioImageView(Host.app(), Robolectric.buildAttributeSet()
        .addAttribute(R.attr.adjust, adjust)
        .addAttribute(R.attr.limitViewId, "@android:id/content")
        .addAttribute(R.attr.widthRatio, widthRatio)
        .build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    return view;
  }

  private static String measure(AspectRatioImageView view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void followsTheDrawablesAspectRatio() {
    // With the 200x100 drawable, a given width of 300 gives a height of 300 * 100 / 200 = 150, and
    // a given height of 200 gives a width of 200 * 200 / 100 = 400.
    assertEquals("300x150", measure(view("both", "1.0"), 300, 300));
    // the width is given, the height follows it
    assertEquals("300x150", measure(view("width", "1.0"), 300, 300));
    // the height is given, the width follows it
    assertEquals("400x200", measure(view("height", "1.0"), 300, 200));
  }

  @Test
  public void anAncestorNamedByIdLimitsItWithARatio() {
    AspectRatioImageView view = view("both", "0.5");
    FrameLayout ancestor = new FrameLayout(Host.app());
    ancestor.setId(android.R.id.content);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    FrameLayout parent = new FrameLayout(Host.app());
    ancestor.addView(parent);
    parent.addView(view);
    // The width 200 is 0.5 of the ancestor's 400 layout width, and the height 100 keeps the
    // drawable's 2:1 shape, although the spec offered 300x300.
    assertEquals("200x100", measure(view, 300, 300));
  }
}
