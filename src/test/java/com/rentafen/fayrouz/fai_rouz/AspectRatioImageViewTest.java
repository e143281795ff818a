/*
 * Measures AspectRatioImageView built from attributes rather than from XML. The view holds a 100
 * by 50 drawable inside a 200 by 100 frame. The test checks the sizes that result under exact and
 * unspecified measure specs.
 */
package com.rentafen.fayrouz.fai_rouz;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A spec of exactly 400 pixels, offered for the width and, in most cases, the height.
     */
    private static final int EXACTLY_400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);

    private AspectRatioImageView inflate(Activity activity, String widthRatio, String heightRatio) {
        // Every view asks to adjust both dimensions and names the frame with id recycler as its
        // reference.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // The drawable's intrinsic 100 by 50 gives the 2:1 shape that every expected size below
        // keeps.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        // The frame carries the id that referenceView names and holds the view as its child.
        reference.addView(view);
        return view;
    }

    @Test
    public void measuresToItsRatioWithinTheReferenceView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AspectRatioImageView capped = inflate(activity, "0.5", "0.5");
        capped.measure(EXACTLY_400, EXACTLY_400);
        // Ratios of 0.5 give 100 by 50, half the frame's 200 by 100, even though 400 was offered.
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(50, capped.getMeasuredHeight());

        AspectRatioImageView uncapped = inflate(activity, "1", "1");
        uncapped.measure(EXACTLY_400, EXACTLY_400);
        // Ratios of 1 use the whole offered width of 400, and the 2:1 shape gives a height of 200.
        assertEquals(400, uncapped.getMeasuredWidth());
        assertEquals(200, uncapped.getMeasuredHeight());

        // In a vertical scroller the height is unspecified, so the width alone sets the size.
        uncapped.measure(EXACTLY_400, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, uncapped.getMeasuredWidth());
        assertEquals(200, uncapped.getMeasuredHeight());
    }
}
