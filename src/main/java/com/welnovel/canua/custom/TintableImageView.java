/*
 * Image view that colours its drawable from a ColorStateList read from its first styleable
 * attribute. On every drawable state change, a stateful list is reapplied with the colour for the
 * current state. The setColorFilter overload taking a ColorStateList replaces the list at run
 * time.
 */
package com.welnovel.canua.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TintableImageView extends AppCompatImageView {

    /**
     * Null when the view is built in code or the attribute is absent; drawableStateChanged then
     * skips tinting.
     */
    private ColorStateList tintList;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // A state with no matching entry falls back to colour 0.
        int color = tintList.getColorForState(getDrawableState(), 0);
        setColorFilter(color);
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, com.welnovel.canua.R.styleable.TintableImageView, defStyleAttr, 0);

        // Index 0 is the first attribute of the TintableImageView styleable.
        tintList = a.getColorStateList(0);

        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintList != null && tintList.isStateful())
            applyTint();
    }

    public void setColorFilter(ColorStateList tintList) {
        this.tintList = tintList;
        // Applies the colour for the current state at once rather than waiting for the next state
        // change.
        super.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }
}
