/*
 * Measures the image so the drawable keeps its own aspect ratio while fitting the space the parent
 * offers. The aspectFlags attribute picks which side is derived: flag 1 derives the height from
 * the width, flag 2 the width from the height, and both together scale the drawable to fit inside
 * both limits. An optional ancestor id, with width and height ratios, can shrink that space to a
 * fraction of that ancestor's size. The computed size goes to ImageView.onMeasure as EXACTLY
 * specs, and any case it cannot compute falls back to the original specs.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

   private final boolean useWidth;
   private final boolean useHeight;
   private final double widthRatio;
   private final double heightRatio;
   private final int ratioParentId;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      final TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

      // Flag 1 of aspectFlags derives the height from the width, flag 2 the width from the height
      this.useWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
      this.useHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
      // A resourceId of -1 means no ancestor is named, which turns the ancestor lookup off.
      this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
      // Both ratios default to 1, and while both stay 1 the ancestor lookup is skipped even if an
      // ancestor id is set.
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Get the measure specs
      // (parent containers dictate how large or small this control can be)
      final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
      final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
      final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
      final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

      final int hPadding = this.getPaddingLeft() + this.getPaddingRight();
      final int vPadding = this.getPaddingTop() + this.getPaddingBottom();
      // Padding is taken out here so the limits apply to the drawable alone; it is added back when
      // the final size is built.
      double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
      double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

      // Runs only when an ancestor id is given and at least one ratio differs from 1.
      if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
         ViewParent ancestor = getParent();
         // Only View ancestors are searched; the parent of the root view is not a View
         while (ancestor instanceof View) {
            View v = (View) ancestor;
            if (v.getId() == ratioParentId) {
               ViewGroup.LayoutParams params = v.getLayoutParams();
               if (params != null) {
                  // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                  // are negative, so the measured width is used instead. Example: a parent 600 px
                  // wide with widthRatio 0.5 and 20 px of horizontal padding gives a limit of 600
                  // * 0.5 - 20 = 280.
                  double parentWidth = (params.width > 0) ? params.width : v.getMeasuredWidth();
                  double changedMaxWidth = parentWidth * widthRatio - hPadding;

                  double changedMaxHeight;
                  if (params.height > 0)
                     changedMaxHeight = params.height * heightRatio - vPadding;
                  else
                     changedMaxHeight = v.getMeasuredHeight() * heightRatio - vPadding;

                  // The ancestor limit only tightens the spec limit and is ignored when it is not
                  // positive, as when the ancestor has not been measured yet and reports 0.
                  if (changedMaxWidth > 0.0 && maxWidth > changedMaxWidth)
                     maxWidth = changedMaxWidth;

                  if (changedMaxHeight > 0.0 && maxHeight > changedMaxHeight)
                     maxHeight = changedMaxHeight;
               }
               // The search stops at the first ancestor with the id, even when it has no layout
               // params.
               break;
            }
            ancestor = ancestor.getParent();
         }
      }

      final Drawable d = this.getDrawable();
      if (d != null) {
         if (useWidth && useHeight) {
            final double desiredWidth = d.getIntrinsicWidth();
            final double desiredHeight = d.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, and then no ratio can be computed.
            if (!(desiredWidth > 0.0 && desiredHeight > 0.0)) {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
               final double scaleW = Math.abs(maxWidth / desiredWidth);
               final double scaleH = Math.abs(maxHeight / desiredHeight);
               // The smaller scale keeps both sides within their limits. Example: limits 300x400
               // and a 100x50 drawable give scaleW 3 and scaleH 8, so s is 3 and the result is
               // 300x150.
               final double s = Math.min(scaleW, scaleH);

               final double w = (desiredWidth * s);
               final double h = (desiredHeight * s);

               int finalWidth, finalHeight;
               // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
               // removed earlier is added back.
               finalWidth = (int) (w + 0.5) + hPadding;
               finalHeight = (int) (h + 0.5) + vPadding;

               super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
            }

         } else if (useWidth) {
            final double desiredWidth = d.getIntrinsicWidth();
            if (desiredWidth > 0.0) {
               double intrinsicHeight = d.getIntrinsicHeight();
               // Example: a 300 px width limit and a 100x50 drawable give a height of 300 * 50 /
               // 100 = 150.
               final double h = maxWidth * intrinsicHeight / desiredWidth;

               int finalWidth, finalHeight;
               // Only the height is forced; the original width spec goes to the superclass
               // unchanged.
               finalWidth = widthMeasureSpec;
               finalHeight = (int) (h + 0.5) + vPadding;

               super.onMeasure(finalWidth, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (useHeight) {
            final double desiredHeight = d.getIntrinsicHeight();
            if (desiredHeight > 0.0) {
               double intrinsicWidth = d.getIntrinsicWidth();
               // Example: a 200 px height limit and a 100x50 drawable give a width of 200 * 100 /
               // 50 = 400.
               final double w = maxHeight * intrinsicWidth / desiredHeight;

               int finalWidth, finalHeight;
               finalWidth = (int) (w + 0.5) + hPadding;
               finalHeight = heightMeasureSpec;

               super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                     finalHeight);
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
