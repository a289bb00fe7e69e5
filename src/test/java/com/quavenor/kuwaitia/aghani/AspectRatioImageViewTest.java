/*
 * Measures AspectRatioImageView under Robolectric with a bitmap of known size and a fitMode
 * attribute. Each case checks that the fitted side follows its measure spec and that the other
 * side keeps the bitmap's ratio, even when its own spec is exact.
 */
package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds a fresh view for each case so the fitMode attribute is read in the constructor before
     * the drawable is set and the view measured.
     */
    private AspectRatioImageView measure(String fitMode, int drawableWidth, int drawableHeight, int widthSpec, int heightSpec) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // The bitmap's pixel size becomes the drawable's intrinsic size, which fixes the ratio.
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888)));
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void fitWidthKeepsTheDrawablesRatio() {
        // Width 400 and a 2:1 drawable give 400 / 2 = 200 high; the exact height of 1000 is not
        // kept.
        AspectRatioImageView view = measure("width", 200, 100, exactly(400), exactly(1000));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitHeightKeepsTheDrawablesRatio() {
        // Height 300 and a 1:2 drawable give 300 / 2 = 150 wide, although the width spec was exact
        // at 1000.
        AspectRatioImageView view = measure("height", 100, 200, exactly(1000), exactly(300));
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void fitBothInAVerticallyScrollingParentFollowsTheWidth() {
        // A scroll view measures its child's height unspecified, with size zero.
        AspectRatioImageView view = measure("width|height", 200, 100, exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With the height unspecified only the width is fitted: 300 wide and a 2:1 drawable give
        // 150 high.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
