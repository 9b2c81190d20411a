package com.soltevo.hamid_kasri;

/** The attribute arrays that the app's custom widgets read. */
final class WidgetAttrs {

	private WidgetAttrs() {
	}

	static final class Styleable {

		/** 0 aspectScale flags, 1 heightRatio, 2 parentId, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
