/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * which sides to adjust, an optional ancestor view id and two ratios from XML attributes.
 * onMeasure first narrows the space available inside the padding using the matching ancestor's
 * size, then scales the drawable to fit and passes exact specs for the adjusted sides to
 * super.onMeasure. With no drawable, no adjust flag or a non-positive intrinsic size, it measures
 * as a plain ImageView.
 */
package com.telrinor.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Custom ImageView subclass that is adjusted to match the aspect ratio 
 * of the image displayed in order to resize properly with fill_parent 
 * or fixed height
 */
public class AspectRatioImageView extends ImageView {

  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int constrainViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);
    // The adjust attribute is a bit mask: bit 1 adjusts the width and bit 2 the height, so a value
    // of 3 sets both flags.
    adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
    adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
    // -1 means no constraining ancestor, and onMeasure then skips the ancestor walk.
    constrainViewId = a.getResourceId(R.styleable.AspectRatioImageView_limitViewId, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthPadding = getPaddingLeft() + getPaddingRight();
    final int heightPadding = getPaddingTop() + getPaddingBottom();

    double widthMax = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
    double heightMax = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

    // constrain based on views
    if (constrainViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // Walks up the parents until one has the given id; the loop stops at the first match or when
      // the chain runs out.
      View parent = (View) getParent();
      while (parent != null) {
        if (parent.getId() == constrainViewId) {
          ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
          if (parentLayoutParams != null) {
            // A fixed layout size wins over the measured size. For example, a width of 400 with
            // ratio 0.5 and padding 20 gives 180, which replaces widthMax only if it is positive
            // and smaller.
            double widthConstraint = (parentLayoutParams.width > 0) ?
                parentLayoutParams.width : parent.getMeasuredWidth();
            widthConstraint *= widthRatio;
            widthConstraint -= widthPadding;
            double heightConstraint = (parentLayoutParams.height > 0) ?
                parentLayoutParams.height : parent.getMeasuredHeight();
            heightConstraint *= heightRatio;
            heightConstraint -= heightPadding;
            if (widthConstraint > 0 && widthMax > widthConstraint) {
              widthMax = widthConstraint;
            }
            if (heightConstraint > 0 && heightMax > heightConstraint) {
              heightMax = heightConstraint;
            }
          }
          break;
        }
        parent = (View) parent.getParent();
      }
    }

    Drawable ourDrawable = getDrawable();
    if (ourDrawable != null) {
      if (adjustWidth && adjustHeight) {
        // adjust both
        double drawableWidth = ourDrawable.getIntrinsicWidth();
        double drawableHeight = ourDrawable.getIntrinsicHeight();
        if (drawableWidth > 0 && drawableHeight > 0) {
          // Takes the smaller of the two fit factors so the image fits both limits. For a 300x300
          // space and a 200x100 drawable the factors are 1.5 and 3, so 1.5 is used and the result
          // is 300x150; the +0.5 rounds to the nearest pixel.
          double scale = Math.min(Math.abs(widthMax / drawableWidth), Math.abs(heightMax / drawableHeight));
          int drawWidth = (int) (drawableWidth * scale + 0.5);
          int drawHeight = (int) (drawableHeight * scale + 0.5);

          super.onMeasure(MeasureSpec.makeMeasureSpec(drawWidth + widthPadding, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(drawHeight + heightPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        // adjust width
        double drawableWidth = ourDrawable.getIntrinsicWidth();
        if (drawableWidth > 0) {
          double drawableHeight = ourDrawable.getIntrinsicHeight();
          // The height follows from the available width while the width spec passes through
          // unchanged. A widthMax of 300 and a 100x50 drawable give an exact height of 150 plus
          // padding.
          double scale = widthMax / drawableWidth;
          int drawHeight = (int) (drawableHeight * scale + 0.5);

          super.onMeasure(widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(drawHeight + heightPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        // adjust height
        double drawableHeight = ourDrawable.getIntrinsicHeight();
        if (drawableHeight > 0) {
          double drawableWidth = ourDrawable.getIntrinsicWidth();
          // Mirrors the width case: the width is derived from the available height and the height
          // spec passes through unchanged.
          double scale = heightMax / drawableHeight;
          int drawWidth = (int) (drawableWidth * scale + 0.5);
          super.onMeasure(MeasureSpec.makeMeasureSpec(drawWidth + widthPadding, MeasureSpec.EXACTLY),
              heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }  
}
