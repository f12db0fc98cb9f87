/*
 * Creates a Google +1 button inside a FrameLayout added over the AIR activity's content and
 * exposes its settings. The layout's padding is the button's position: setCoordinates sets the
 * left and top padding, and getX and getY read it back. New buttons start inline, standard size,
 * at 0,0. remove empties the layout but leaves the layout itself attached.
 */
package com.brirador.adid;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.google.android.gms.plus.PlusOneButton;

public class PlusOneBuilder {

	PlusOneButton plusOneButton;
	FrameLayout frameLayout;
	FREContext context;

	/**
	 * AdvExtensionContext matches activity results against this request code; passing it to
	 * initialize routes the +1 result there.
	 */
	static final int PLUS_ONE_REQUEST = 0;

	public PlusOneBuilder(FREContext context) {
		this.context = context;

		plusOneButton = new PlusOneButton(context.getActivity());
		frameLayout = new FrameLayout(context.getActivity()
				.getApplicationContext());
		frameLayout.addView(plusOneButton);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;

		context.getActivity().addContentView(frameLayout, layoutParams);

		setAnnotation_Inline();
		setSize_Standard();
		setCoordinates(0, 0);
	}

	public void remove() {
		try {
			frameLayout.removeAllViews();
		} catch (Exception e) {

		}
	}

	public void initialize(String URL, int activityRequestCode) {
		plusOneButton.initialize(URL, activityRequestCode);
	}

	public void setCoordinates(float x, float y) {
		// Fractions are truncated: x 12.7 and y 40.2 give a left padding of 12 and a top padding
		// of 40.
		frameLayout.setPadding((int) x, (int) y, 0, 0);
	}

	public float getX() {
		// X and Y read the layout's padding, which setCoordinates sets.
		return frameLayout.getPaddingLeft();
	}

	public float getY() {
		return frameLayout.getPaddingTop();
	}

	public int getWidth() {
		// Width and height are the laid-out size, so they read 0 until a layout pass has run.
		return frameLayout.getWidth();
	}

	public int getHeight() {
		return frameLayout.getHeight();
	}

	public void setAnnotation_Bubble() {
		plusOneButton.setAnnotation(PlusOneButton.ANNOTATION_BUBBLE);
	}

	public void setAnnotation_Inline() {
		plusOneButton.setAnnotation(PlusOneButton.ANNOTATION_INLINE);
	}

	public void setAnnotation_None() {
		plusOneButton.setAnnotation(PlusOneButton.ANNOTATION_NONE);
	}

	public void setSize_Small() {
		plusOneButton.setSize(PlusOneButton.SIZE_SMALL);
	}

	public void setSize_Medium() {
		plusOneButton.setSize(PlusOneButton.SIZE_MEDIUM);
	}

	public void setSize_Standard() {
		plusOneButton.setSize(PlusOneButton.SIZE_STANDARD);
	}

	public void setSize_Tall() {
		plusOneButton.setSize(PlusOneButton.SIZE_TALL);
	}

}
