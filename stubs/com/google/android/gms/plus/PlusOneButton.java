/* Stand-in for Google Play services' +1 button, part of Google's sign-in service that can't be had here. */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A plain "+1" placeholder: a solid red box whose size follows its size and annotation. Once
 * initialized, a click starts an activity for result with the given request code; the host's
 * answer is the +1 result.
 */
public class PlusOneButton extends TextView {

    public static final int ANNOTATION_NONE = 0;
    public static final int ANNOTATION_BUBBLE = 1;
    public static final int ANNOTATION_INLINE = 2;

    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_STANDARD = 2;
    public static final int SIZE_TALL = 3;

    /** Height in dp for each size. */
    private static final int[] HEIGHTS = {15, 20, 24, 60};

    private int annotation = ANNOTATION_INLINE;
    private int size = SIZE_STANDARD;
    private String url;
    private int requestCode;

    public PlusOneButton(Context context) {
        super(context);
        setText("+1");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0xC0, 0x20, 0x20));
        setGravity(Gravity.CENTER);
        // A click here only views the url; the real button draws Google's own +1 button and its
        // click opens Google's +1 flow.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (url != null) {
                    ((Activity) getContext()).startActivityForResult(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
                }
            }
        });
    }

    public void initialize(String url, int activityRequestCode) {
        this.url = url;
        this.requestCode = activityRequestCode;
    }

    public void setAnnotation(int annotation) {
        this.annotation = annotation;
        requestLayout();
    }

    public void setSize(int size) {
        this.size = size;
        requestLayout();
    }

    /** The +1 badge is half again as wide as high; a bubble adds one height, an inline line four. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int height = Math.round(HEIGHTS[size] * density);
        int width = height * 3 / 2 + (annotation == ANNOTATION_BUBBLE ? height
                : annotation == ANNOTATION_INLINE ? height * 4 : 0);
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(width, widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec), MeasureSpec.EXACTLY));
    }
}
