/*
 * Sizes an ImageView so that it keeps its drawable's proportions. The constructor reads two flag
 * bits, an ancestor id and a width and height ratio from styled attributes. onMeasure first
 * reduces the available content size to a fraction of the matching ancestor's size. It then turns
 * the drawable's intrinsic size into an exact width, an exact height or both, and leaves any other
 * dimension to the incoming spec. If there is no drawable, no flag is set or the needed intrinsic
 * size is not positive, measuring falls back to ImageView's own.
 */
package com.elvenix.MaherZain;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
private final boolean heightFromWidth;
private final boolean widthFromHeight;
private final double heightRatio;
private final int parentId;
private final double widthRatio;

public AspectRatioImageView(Context context, AttributeSet attributeSet)
{
  this(context, attributeSet, 0);
}

public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle)
{
  super(context, attributeSet, defStyle);
  // Index order used below follows R.styleable.AspectRatioImageView. The array must be
  // recycled once read.
  TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
  // Index 0 is a flag set: bit 0x1 makes the height follow the width and bit 0x2 makes the width
  // follow the height. A value of 3 sets both, and the default 0 sets neither.
  this.heightFromWidth = (typedArray.getInt(0, 0) & 0x1) == 1;
  this.widthFromHeight = (typedArray.getInt(0, 0) & 0x2) == 2;
  // The default -1 means no ancestor is looked up in onMeasure.
  this.parentId = typedArray.getResourceId(2, -1);
  this.widthRatio = typedArray.getFloat(3, 1.0F);
  this.heightRatio = typedArray.getFloat(1, 1.0F);
  typedArray.recycle();
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
{
  View.MeasureSpec.getMode(widthMeasureSpec);
  View.MeasureSpec.getMode(heightMeasureSpec);
  View.MeasureSpec.getSize(widthMeasureSpec);
  View.MeasureSpec.getSize(heightMeasureSpec);
  int horizontalPadding = getPaddingLeft() + getPaddingRight();
  int verticalPadding = getPaddingTop() + getPaddingBottom();
  // These are the available content sizes with padding removed. If the spec size is smaller than
  // the padding, they can be zero or negative.
  double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
  double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
  // Limit the available size to a fraction of the ancestor view with the configured id
  if ((this.parentId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
  {
    // Walks up the parents until one has the configured id or the chain reaches a parent that is
    // not a View; only the first match is used.
    for (ViewParent viewParent = getParent(); viewParent instanceof View; viewParent = viewParent.getParent())
    {
      View parentView = (View)viewParent;
      if (parentView.getId() == this.parentId)
      {
        ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
        if (layoutParams != null)
        {
          double parentWidth;
          // A fixed positive layout size is preferred. MATCH_PARENT and WRAP_CONTENT are negative,
          // so the measured size is used instead, and it may still be 0. Example: width 400,
          // widthRatio 0.5 and padding 20 give 400 * 0.5 - 20 = 180.
          if (layoutParams.width > 0)
            parentWidth = layoutParams.width * this.widthRatio - horizontalPadding;
          else
            parentWidth = parentView.getMeasuredWidth() * this.widthRatio - horizontalPadding;
          double parentHeight;
          if (layoutParams.height > 0)
            parentHeight = layoutParams.height * this.heightRatio - verticalPadding;
          else
            parentHeight = parentView.getMeasuredHeight() * this.heightRatio - verticalPadding;
          // A bound only tightens the limit when it is positive and smaller than the current
          // limit; it never enlarges it.
          maxHeight = (parentHeight > 0.0D) && (maxHeight > parentHeight) ? parentHeight : maxHeight;
          maxWidth = (parentWidth > 0.0D) && (maxWidth > parentWidth) ? parentWidth : maxWidth;
        }
        break;
      }
    }
  }
  Drawable drawable = getDrawable();
  if (drawable != null)
  {
    if ((this.heightFromWidth) && (this.widthFromHeight))
    {
      double intrinsicWidth = drawable.getIntrinsicWidth();
      double intrinsicHeight = drawable.getIntrinsicHeight();
      if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
      {
        // Fits the drawable inside both bounds by taking the smaller scale. Example: a 200x100
        // drawable with maxWidth 300 and maxHeight 90 gives min(1.5, 0.9) = 0.9, so the size is
        // 180x90 plus padding.
        double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
        // 1073741824 is MeasureSpec.EXACTLY. Adding 0.5 before the int cast rounds to the nearest
        // pixel.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, 1073741824), View.MeasureSpec.makeMeasureSpec((int)(scale * intrinsicHeight + 0.5D) + verticalPadding, 1073741824));
      }
      else
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else if (this.heightFromWidth)
    {
      double intrinsicWidth = drawable.getIntrinsicWidth();
      if (intrinsicWidth > 0.0D)
      {
        // The width spec passes through unchanged, and the height becomes maxWidth *
        // intrinsicHeight / intrinsicWidth. Example: maxWidth 300 and a 200x100 drawable give a
        // height of 150 plus vertical padding.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5D) + verticalPadding, 1073741824));
      }
      else
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else if (this.widthFromHeight)
    {
      double intrinsicHeight = drawable.getIntrinsicHeight();
      if (intrinsicHeight > 0.0D)
      {
        // Mirrors the height-from-width case. Example: maxHeight 90 and a 200x100 drawable give a
        // width of 200 * 90 / 100 = 180 plus horizontal padding.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * maxHeight / intrinsicHeight + 0.5D) + horizontalPadding, 1073741824), heightMeasureSpec);
      }
      else
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
  else
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
}
