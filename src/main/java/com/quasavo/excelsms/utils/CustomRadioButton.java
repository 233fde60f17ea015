/*
 * Lets a radio button show a top drawable at a size set in XML. initView reads the drawable and
 * its width and height attributes, then passes the drawable through the overridden
 * setCompoundDrawablesWithIntrinsicBounds. That override sizes a top drawable from those fields
 * or, when a field is zero or less, from the drawable itself.
 */
package com.quasavo.excelsms.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.quasavo.excelsms.R;

public class CustomRadioButton extends RadioButton {
    private Drawable drawableTop;
    /**
     * Pixel sizes taken from XML; each stays 0 when its attribute is absent, which makes the
     * setter fall back to the drawable's own size.
     */
    private int mTopHeight;
    private int mTopWith;

    public CustomRadioButton(Context context) {
        super(context);
        initView(context, (AttributeSet) null);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        if (attrs != null) {
            float density = context.getResources().getDisplayMetrics().density;
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRadioButton);
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.CustomRadioButton_drawableTop) {
                    this.drawableTop = a.getDrawable(attr);
                } else if (attr == R.styleable.CustomRadioButton_drawableTopWith) {
                    // The fallback is 20dp rounded to pixels, for example density 2.0 gives
                    // (int)(40.0 + 0.5) = 40 px.
                    this.mTopWith = a.getDimensionPixelSize(attr, (int) ((20.0f * density) + 0.5f));
                } else if (attr == R.styleable.CustomRadioButton_drawableTopHeight) {
                    this.mTopHeight = a.getDimensionPixelSize(attr, (int) ((20.0f * density) + 0.5f));
                }
            }
            a.recycle();
            // This runs only when attrs are given, so the code-only constructor leaves the button
            // without a top drawable.
            setCompoundDrawablesWithIntrinsicBounds((Drawable) null, this.drawableTop, (Drawable) null, (Drawable) null);
        }
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Width and height fall back separately, for example a 48 px width from XML with no height
        // uses getMinimumHeight for the height.
        if (top != null) {
            int i = this.mTopWith;
            if (i <= 0) {
                i = top.getIntrinsicWidth();
            }
            int i2 = this.mTopHeight;
            if (i2 <= 0) {
                i2 = top.getMinimumHeight();
            }
            top.setBounds(0, 0, i, i2);
        }
        // setCompoundDrawables keeps the bounds set above, whereas the superclass method would
        // reset them to the drawable's intrinsic size.
        setCompoundDrawables(left, top, right, bottom);
    }
}
