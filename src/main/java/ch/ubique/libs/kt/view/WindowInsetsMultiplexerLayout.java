/*
 * FrameLayout that passes itself to WindowInsetsHelper.multiplexInsets when constructed.
 */
package ch.ubique.libs.kt.view;

import insets.WindowInsetsHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that hands itself to WindowInsetsHelper.multiplexInsets(view) on creation.
 */
public class WindowInsetsMultiplexerLayout extends FrameLayout {

	public WindowInsetsMultiplexerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WindowInsetsMultiplexerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Both constructors reach this call, since the two-argument one passes defStyleAttr 0
		// here.
		WindowInsetsHelper.multiplexInsets(this);
	}
}
