/*
 * Robolectric tests for how AspectRatioImageView measures itself. Each view is built from an
 * attribute set holding aspectFlags and, optionally, an ancestor id with width and height ratios.
 * Most tests give it a 200x100 drawable and measure it directly or through a wrapping ancestor.
 * The result is compared as one "WxH" string.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String flags, Drawable d, String... widthHeightRatio) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags);
        if (widthHeightRatio.length > 0)
            b.addAttribute(R.attr.aspectParentId, "@id/recycler")
                    .addAttribute(R.attr.aspectWidthRatio, widthHeightRatio[0])
                    .addAttribute(R.attr.aspectHeightRatio, widthHeightRatio[1]);
        AspectRatioImageView v = new AspectRatioImageView(ctx, b.build());
        v.setImageDrawable(d);
        return v;
    }

    /**
     * A 2:1 image, so a derived side is always half or double the other. For example, 400 wide
     * gives 200 high.
     */
    private static Drawable image() {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        return d;
    }

    /** Puts v in a FrameLayout inside an ancestor with the given id and layout size. */
    private View ancestor(View v, int id, int width, int height) {
        // The extra inner FrameLayout puts the view two levels below the ancestor, so it is not
        // the view's direct parent.
        FrameLayout a = new FrameLayout(ctx), inner = new FrameLayout(ctx);
        a.setId(id);
        a.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        inner.addView(v);
        a.addView(inner);
        return a;
    }

    private static int at(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    /**
     * Comparing one string makes a failure show both dimensions at once.
     */
    private static void assertMeasures(View v, int widthSpec, int heightSpec, int w, int h) {
        v.measure(widthSpec, heightSpec);
        assertEquals(w + "x" + h, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
    }

    @Test
    public void widthFlagDerivesHeightFromWidth() {
        AspectRatioImageView v = view("1", image());
        v.setPadding(10, 10, 10, 10);
        // 420 minus 20 of horizontal padding leaves 400. Half of that is 200, and adding the 20 of
        // vertical padding gives the expected 220.
        assertMeasures(v, MeasureSpec.makeMeasureSpec(420, MeasureSpec.EXACTLY), at(1000), 420, 220);
    }

    @Test
    public void bothFlagsFitTheLimit() {
        assertMeasures(view("useWidth|useHeight", image()), at(300), at(300), 300, 150);
    }

    @Test
    public void ancestorWidthRatioCapsTheSize() {
        AspectRatioImageView v = view("3", image(), "0.5", "1");
        View a = ancestor(v, R.id.recycler, 400, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view is measured through the ancestor's own measure pass. 400 times the 0.5 width
        // ratio gives 200 wide, and so 100 high.
        a.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), at(1000));
        assertEquals("200x100", v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
    }

    @Test
    public void withoutIntrinsicSizeMeasuresAsImageView() {
        for (String flags : new String[] {"1", "2", "3"}) {
            // A null drawable and a ColorDrawable both lack an intrinsic size. Under every flag
            // value, the view must then match a plain ImageView given the same limits.
            for (Drawable d : new Drawable[] {null, new ColorDrawable(0xff000000)}) {
                ImageView plain = new ImageView(ctx);
                plain.setImageDrawable(d);
                plain.measure(at(300), at(300));
                assertMeasures(view(flags, d), at(300), at(300),
                        plain.getMeasuredWidth(), plain.getMeasuredHeight());
            }
        }
    }

    @Test
    public void ancestorCapAppliesOnlyWhenFoundAndShrinking() {
        AspectRatioImageView v = view("3", image(), "0.5", "1");
        // The ancestor's id is not the configured one, so nothing caps the view. It fills the 1000
        // limit and takes half as the height.
        ancestor(v, R.id.music_controls, 400, 400);
        assertMeasures(v, at(1000), at(1000), 1000, 500);

        // With a width ratio of 1, the asserts expect the full 1000x500 rather than any 400 cap.
        v = view("3", image(), "1", "1");
        ancestor(v, R.id.recycler, 400, 400);
        assertMeasures(v, at(1000), at(1000), 1000, 500);

        v = view("3", image(), "0.5", "1");
        ancestor(v, R.id.recycler, 400, 400);
        // The cap is 400 times 0.5, which is 200. The content is then 180 wide and 90 high, plus
        // 20 padding, giving 110. With the smaller limit of 170, the content is 150 by 75, giving
        // 95.
        v.setPadding(10, 10, 10, 10);
        assertMeasures(v, at(500), at(1000), 200, 110);
        assertMeasures(v, at(170), at(1000), 170, 95);

        // Here the height ratio limits instead: 100 times 0.5 allows 50 high, which for a 2:1
        // image means 100 wide.
        v = view("3", image(), "1", "0.5");
        ancestor(v, R.id.recycler, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        assertMeasures(v, at(1000), at(1000), 100, 50);
    }
}
