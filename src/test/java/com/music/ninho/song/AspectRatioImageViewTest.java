/*
 * Checks how AspectRatioImageView sizes itself from its layout attributes. measure builds the view
 * with a 200x100 drawable and puts it in a parent inside a 400-wide ancestor carrying the
 * track_list id. It attaches that ancestor to an activity's window and measures the view exactly
 * at 300x300. Each assertion compares the result against the drawable's 2:1 ratio.
 */
package com.music.ninho.song;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Measures a view with a 200x100 drawable in 300x300, inside an activity's window, returning
	 * its width and height.
	 */
	private static int[] measure(String scaleFrom, String widthRatio, String parentViewId) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.scaleFrom, scaleFrom);
		if (widthRatio != null) {
			// The ratio and the id to look up are added together or not at all.
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentViewId, parentViewId);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);

		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.track_list);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		parent.addView(view);
		// The view is attached before it is measured, because the id lookup walks the view's
		// ancestors.
		Robolectric.buildActivity(Activity.class).setup().get().addContentView(ancestor, ancestor.getLayoutParams());

		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void keepsTheDrawablesAspectRatioFromTheLayoutAttributes() {
		// Scaling from width keeps the width of 300 and gives a height of 300 * 100 / 200 = 150.
		assertEquals(150, measure("width", null, null)[1]);
		// Scaling from height keeps the height of 300 and gives a width of 300 * 200 / 100 = 600,
		// which is past the exact spec.
		assertEquals(600, measure("height", null, null)[0]);
		// Scaling from both fits 200x100 into 300x300, giving 300 wide and 150 high.
		assertEquals(300, measure("both", null, null)[0]);
		assertEquals(150, measure("both", null, null)[1]);
		// The ancestor's layout width of 400 times 0.5 caps the available width at 200.
		assertEquals(200, measure("both", "0.5", "@id/track_list")[0]);
		// The capped width of 200 keeps the ratio: 200 / 2 = 100.
		assertEquals(100, measure("both", "0.5", "@id/track_list")[1]);
		// No ancestor up to the window's root has the id, so nothing is capped.
		assertEquals(300, measure("both", "0.5", "@id/track_image")[0]);
	}
}
