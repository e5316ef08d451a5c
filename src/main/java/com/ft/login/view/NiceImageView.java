/*
 * Clips the drawing of an image view to a circle or a rounded rectangle. onSizeChanged rebuilds
 * the clip path from the current size, and onDraw only clips when a shape was set. is_circle wins
 * over corner_radius when both are set.
 */
package com.ft.login.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.ft.login.R;

/**
 * ImageView that shows its picture with rounded corners (app:corner_radius) or as a circle
 * (app:is_circle). Without either attribute it draws like a plain ImageView.
 */
public class NiceImageView extends AppCompatImageView {

    private final boolean isCircle;
    private final float cornerRadius;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public NiceImageView(Context context) {
        this(context, null);
    }

    public NiceImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NiceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NiceImageView, defStyleAttr, 0);
        isCircle = ta.getBoolean(R.styleable.NiceImageView_is_circle, false);
        // getDimension converts the attribute to pixels, e.g. 8dp at density 3 gives 24f.
        cornerRadius = ta.getDimension(R.styleable.NiceImageView_corner_radius, 0f);
        ta.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        clipPath.reset();
        if (isCircle) {
            // The radius comes from the shorter side, so a 200 x 120 view gets a circle of radius
            // 60 centred at (100, 60), and the sides of the wider image are cut off.
            clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        } else if (cornerRadius > 0) {
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isCircle && cornerRadius <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Saving and restoring around the clip keeps it from affecting anything drawn on the
        // canvas after the image.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
