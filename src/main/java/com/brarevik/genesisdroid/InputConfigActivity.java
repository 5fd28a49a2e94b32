/*
 * Draws each pad button as a labelled circle, at its stored fractional place times the view's
 * size. A touch down picks the button under the finger. Each move sets that button's place to the
 * finger's position as a fraction clamped to 0..1. Only the up event writes the place through
 * EmulatorButtons.setPlace. Because places stay fractions in memory, they still fit if the view
 * size changes.
 */
package com.brarevik.genesisdroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Input config: shows the on-screen pad buttons at their places; a button dragged elsewhere is
 * stored there when it is let go.
 */
public class InputConfigActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ButtonsView(this));
	}

	private static class ButtonsView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * In-memory copies of the stored places, indexed like NAMES.
		 */
		private final float[] x = new float[EmulatorButtons.NAMES.length];
		private final float[] y = new float[EmulatorButtons.NAMES.length];
		/**
		 * -1 means no button is being dragged.
		 */
		private int dragging = -1;

		ButtonsView(Context context) {
			super(context);
			for (int i = 0; i < x.length; i++) {
				x[i] = EmulatorButtons.getX(context, i);
				y[i] = EmulatorButtons.getY(context, i);
			}
			paint.setTextAlign(Paint.Align.CENTER);
		}

		private float radius() {
			// A 1080 by 1920 view gives a radius of 1080 / 12 = 90 px. Before layout the size is
			// 0, so the radius is 0.
			return Math.min(getWidth(), getHeight()) / 12f;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float r = radius();
			paint.setTextSize(r * 0.6f);
			for (int i = 0; i < x.length; i++) {
				paint.setColor(i == dragging ? 0xFFFF9800 : 0xFF455A64);
				canvas.drawCircle(x[i] * getWidth(), y[i] * getHeight(), r, paint);
				paint.setColor(Color.WHITE);
				// The baseline moves down 0.2 r, so the label sits near the circle's vertical
				// centre.
				canvas.drawText(EmulatorButtons.NAMES[i], x[i] * getWidth(), y[i] * getHeight() + r * 0.2f, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The loop does not stop at the first hit, so where circles overlap the highest
				// index under the finger wins.
				for (int i = 0; i < x.length; i++) {
					if (Math.hypot(event.getX() - x[i] * getWidth(), event.getY() - y[i] * getHeight()) <= radius()) {
						dragging = i;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging >= 0) {
					// The finger's pixel position is divided by the view size and clamped. A
					// finger at x = -30 gives 0, which keeps the button on screen.
					x[dragging] = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
					y[dragging] = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging >= 0) {
					// This is the only place the drag is saved; moves only change the arrays.
					EmulatorButtons.setPlace(getContext(), dragging, x[dragging], y[dragging]);
					dragging = -1;
				}
				break;
			}
			// The view redraws after every event. Returning true keeps the move and up events of
			// the gesture coming here.
			invalidate();
			return true;
		}
	}
}
