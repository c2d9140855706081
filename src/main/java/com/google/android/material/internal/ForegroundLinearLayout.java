/*
 * Paints an optional foreground drawable over a LinearLayoutCompat after its children, placed by a
 * gravity value within either the whole view or the area inside its padding. The constructor reads
 * the gravity, the drawable and the padding flag from styled attributes, and setForeground wires
 * up the drawable's callback and state. onLayout and onSizeChanged raise boundsChanged, and draw
 * recomputes the drawable's bounds only while that flag is set. State, hotspot and jump calls are
 * passed on to the drawable so it follows the view.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class ForegroundLinearLayout extends LinearLayoutCompat
{

    private Drawable foreground;
    private int foregroundGravity;
    protected boolean foregroundInsidePadding;
    /**
     * Raised by onLayout and onSizeChanged, and cleared by draw once it has recomputed the
     * foreground bounds.
     */
    boolean boundsChanged;
    /**
     * overlayBounds receives the Gravity.apply result and selfBounds holds the container; both are
     * refilled in place, so draw allocates no Rect.
     */
    private final Rect overlayBounds;
    private final Rect selfBounds;

    public ForegroundLinearLayout(Context context)
    {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        selfBounds = new Rect();
        overlayBounds = new Rect();
        foregroundGravity = 119;
        foregroundInsidePadding = true;
        boundsChanged = false;
        TypedArray typedarray = ThemeEnforcement.obtainStyledAttributes(context, attributeset, R.styleable.ForegroundLinearLayout, i, 0);
        foregroundGravity = typedarray.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
        Drawable drawable = typedarray.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null)
        {
            // Goes through setForeground so the callback, the drawable state and the willNotDraw
            // flag are all set up.
            setForeground(drawable);
        }
        foregroundInsidePadding = typedarray.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // The TypedArray must not be read after recycle, so every attribute is fetched before
        // this.
        typedarray.recycle();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Background and children are drawn first, so the foreground lands on top of them.
        super.draw(canvas);
        if (foreground != null)
        {
            Drawable drawable = foreground;
            if (boundsChanged)
            {
                boundsChanged = false;
                Rect rect = selfBounds;
                Rect rect1 = overlayBounds;
                int i = getRight() - getLeft();
                int j = getBottom() - getTop();
                // True uses the whole view as the container; false insets it by the padding, so a
                // 200 by 100 view with padding 10 on each side gives (10, 10, 190, 90).
                if (foregroundInsidePadding)
                {
                    rect.set(0, 0, i, j);
                } else
                {
                    rect.set(getPaddingLeft(), getPaddingTop(), i - getPaddingRight(), j - getPaddingBottom());
                }
                // Gravity.apply places a box of the drawable's intrinsic size inside rect
                // according to the gravity and writes the result into rect1.
                Gravity.apply(foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, rect1);
                drawable.setBounds(rect1);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float f, float f1)
    {
        super.drawableHotspotChanged(f, f1);
        if (foreground != null)
        {
            // Forwarded so a hotspot-aware drawable follows the touch point; setHotspot exists
            // from API 21.
            foreground.setHotspot(f, f1);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful())
        {
            foreground.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground()
    {
        return foreground;
    }

    @Override
    public int getForegroundGravity()
    {
        return foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        if (foreground != null)
        {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean flag, int i, int j, int k, int l)
    {
        super.onLayout(flag, i, j, k, l);
        // The OR keeps a pending true until draw clears it, even when a later layout reports no
        // change.
        boundsChanged = boundsChanged | flag;
    }

    @Override
    protected void onSizeChanged(int i, int j, int k, int l)
    {
        super.onSizeChanged(i, j, k, l);
        boundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable)
    {
        if (foreground != drawable)
        {
            if (foreground != null)
            {
                // The old drawable is detached and its scheduled callbacks removed, so it no
                // longer drives this view.
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }
            foreground = drawable;
            if (drawable != null)
            {
                // Clearing willNotDraw makes the view call draw even when it has no background of
                // its own.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful())
                {
                    drawable.setState(getDrawableState());
                }
                if (foregroundGravity == 119)
                {
                    drawable.getPadding(new Rect());
                }
            } else
            {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int i)
    {
        if (foregroundGravity != i)
        {
            int j = i;
            // Missing bit groups are filled in. With none of the 0x800007 bits set, 0x800003 is
            // ORed in; then, with none of the 0x70 bits set, 0x30 is ORed in. For example, 0
            // becomes 0x800033.
            if ((0x800007 & i) == 0)
            {
                j = j | 0x800003;
            }
            i = j;
            if ((j & 0x70) == 0)
            {
                i = j | 0x30;
            }
            foregroundGravity = i;
            if (foregroundGravity == 119 && foreground != null)
            {
                Rect rect = new Rect();
                foreground.getPadding(rect);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable)
    {
        // Accepting the foreground lets its invalidate and schedule requests reach this view.
        return super.verifyDrawable(drawable) || drawable == foreground;
    }
}
