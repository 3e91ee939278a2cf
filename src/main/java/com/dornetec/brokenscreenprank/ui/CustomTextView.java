/*
 * A text view that adds nothing to AppCompatTextView: each constructor passes its arguments
 * unchanged to the matching super constructor, so layouts can inflate it with or without a style
 * attribute.
 */
package com.dornetec.brokenscreenprank.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * This class is just a custom {@link AppCompatTextView} for the fake error text
 */
public class CustomTextView extends AppCompatTextView {

    /**
     * Necessary constructors
     */
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
