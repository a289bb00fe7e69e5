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

    private AspectRatioImageView measure(String fitMode, int drawableWidth, int drawableHeight, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void fitWidthKeepsTheDrawablesRatio() {
        AspectRatioImageView view = measure("width", 200, 100, 400, 1000);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitHeightKeepsTheDrawablesRatio() {
        AspectRatioImageView view = measure("height", 100, 200, 1000, 300);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }
}
