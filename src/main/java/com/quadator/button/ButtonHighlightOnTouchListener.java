package com.quadator.button;

import android.view.MotionEvent;
import android.view.View;

/**
 * Paints a button's background with the highlight colour while it is touched, and with its
 * regular colour again when the touch ends. The event is not consumed, so the click still fires.
 */
public class ButtonHighlightOnTouchListener implements View.OnTouchListener {
	final View view;
	final int regular_color;
	final int highlight_color;

	public ButtonHighlightOnTouchListener(View view, int regular_color, int highlight_color) {
		this.view = view;
		this.regular_color = regular_color;
		this.highlight_color = highlight_color;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundColor(highlight_color);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.setBackgroundColor(regular_color);
				break;
		}
		return false;
	}
}
