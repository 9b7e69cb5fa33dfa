/*
 * Robolectric tests that measure AspectRatioImageView with a 200x100 drawable against an exact
 * 300x300 spec. They check which side is kept for each arivAdjust value, and how an ancestor with
 * the id named by arivParent limits the width.
 */
package com.bellaro.ApplaudeSounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Inflates the view with the attributes, shows a 200x100 drawable and measures it in 300x300. */
    private static AspectRatioImageView measure(String adjust, String widthRatio, FrameLayout parent) {
        // arivParent names @id/recycler, the id the second test gives the ancestor; with no parent
        // the view has no ancestor at all.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.arivAdjust, adjust)
                        .addAttribute(R.attr.arivParent, "@id/recycler")
                        .addAttribute(R.attr.arivWidthRatio, widthRatio)
                        .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        if (parent != null) parent.addView(view);
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void measuresToTheDrawablesAspectRatio() {
        // With "width" the 300 width is kept and the height follows the 2:1 drawable: 300 / 2 =
        // 150.
        AspectRatioImageView width = measure("width", "1", null);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());
        // With "height" the 300 height is kept and the width becomes 600, beyond the 300 the spec
        // gives.
        AspectRatioImageView height = measure("height", "1", null);
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());
        // With both flags the result matches "width" alone.
        AspectRatioImageView both = measure("width|height", "1", null);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void staysWithinTheGivenRatioOfAnAncestor() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so the 400 it lends comes from these layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        // Half of the ancestor's 400 leaves 200 of width to fill, so the height is 100.
        assertEquals(100, measure("width", "0.5", parent).getMeasuredHeight());
        // In a window, where no ancestor has the id, the walk ends at the root and the spec size is kept.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        // Runs the main looper's pending work so setContentView has finished before the view is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        // No cap applies here, so the width stays at the 300 spec and the height is 300 / 2 = 150.
        assertEquals(150, measure("width", "0.5", content).getMeasuredHeight());
    }
}
