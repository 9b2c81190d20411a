/*
 * Builds an AspectRatioImageView from an AttributeSet and gives it a 100x50 drawable inside a
 * 400x400 FrameLayout carrying R.id.recycler. It then measures the view with exact specs and
 * checks the measured size. The first test scales by the drawable's 2:1 shape alone; the second
 * names the ancestor by id, so the ancestor's size times the ratio caps the result.
 */
package com.soltevo.hamid_kasri;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * A bare Activity serves as context; the views are never attached to its window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view made from the app's attributes, showing a 100x50 drawable, measured in width x height. */
	private AspectRatioImageView measure(String scale, String parentId, String ratio, int width, int height) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectScale, scale);
		// Without a parentId, the ratios are not set either.
		if (parentId != null) {
			attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, ratio)
					.addAttribute(R.attr.heightRatio, ratio);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(100, 50);
		view.setImageDrawable(drawable);
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		// The ancestor is never measured; these layout params are the only place its 400x400 size
		// is given.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		ancestor.addView(view);
		// EXACTLY specs offer the full width and height, and the view decides how much of them to
		// use.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	private static void assertSize(View view, int width, int height) {
		assertEquals(width, view.getMeasuredWidth());
		assertEquals(height, view.getMeasuredHeight());
	}

	@Test
	public void scalesByAspectRatio() {
		// Scaling width keeps the width of 200, and the height follows the 2:1 shape: 200 / 2 =
		// 100.
		assertSize(measure("width", null, null, 200, 300), 200, 100);
		// Scaling height keeps the height of 80, and the width follows: 80 * 2 = 160.
		assertSize(measure("height", null, null, 300, 80), 160, 80);
		// Scaling both, the drawable fits 300x300 by its width and gives 300x150.
		assertSize(measure("both", null, null, 300, 300), 300, 150);
	}

	@Test
	public void ancestorCapsTheAvailableSize() {
		// A 400x400 ancestor at ratio 0.5 caps both sides at 200: a 100x50 drawable fits 200x100.
		assertSize(measure("both", "@id/recycler", "0.5", 300, 300), 200, 100);
		// Scaling one side, the kept side is capped too and the drawable keeps its shape.
		assertSize(measure("width", "@id/recycler", "0.5", 300, 300), 200, 100);
		// Here the height is the kept side, capped to 400 * 0.5 = 200. The width follows the shape
		// to 400, beyond the 300 the spec offered.
		assertSize(measure("height", "@id/recycler", "0.5", 300, 300), 400, 200);
	}
}
