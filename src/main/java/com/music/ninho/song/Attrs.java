package com.music.ninho.song;

/**
 * The styleable arrays that the views read, as aapt makes them in R.
 */
final class Attrs {

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
