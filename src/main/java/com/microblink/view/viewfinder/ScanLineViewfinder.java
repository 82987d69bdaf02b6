/*
 * Draws a camera viewfinder made of a rectangle overlay and an animated scan line, both inflated
 * from a layout and tinted from style attributes. startScanning runs a repeating line animation
 * whose length grows with the view height, and stopScanning cancels it and hides the line.
 * showError and clearError switch the overlay's error hooks and the line's visibility together.
 * Layout and size callbacks place the line, scale it to the full width and stretch the overlay to
 * match.
 */
package com.microblink.view.viewfinder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.microblink.library.R;
import com.microblink.view.animation.interpolation.AccelerateDecelerateReverseInterpolator;

public class ScanLineViewfinder extends FrameLayout {

    private final RectangleViewfinder cameraOverlay;

    private final ImageView scanLineImage;

    /**
     * Set in onLayout to the line's Y after it has been shifted.
     */
    float scanLineY = 0;

    /**
     * Built in a field initializer, so it exists before the constructor body runs.
     */
    private Animation scanAnimation = createScanAnimation();

    boolean hasError = false;

    int defaultHookColor;
    int errorHookColor;

    private final Context context;

    public ScanLineViewfinder(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScanLineViewfinder, defStyle, 0);

        this.defaultHookColor = resolveColor(a, R.styleable.ScanLineViewfinder_mb_hookColor,
                R.color.mb_hook_color);
        this.errorHookColor = resolveColor(a, R.styleable.ScanLineViewfinder_mb_errorHookColor,
                R.color.mb_blinkcard_error);

        int scanLineColor = resolveColor(a, R.styleable.ScanLineViewfinder_mb_scanLineColor,
                R.color.mb_icon_scan_line);

        a.recycle();

        FrameLayout.inflate(context, R.layout.mb_camera_viewfinder_blinkcard, this);

        this.scanLineImage = this.findViewById(R.id.scanLineImg);
        // mutate gives this view its own drawable state, so the multiply tint does not spread to
        // other users of the same drawable.
        this.scanLineImage.getDrawable().mutate().setColorFilter(scanLineColor, PorterDuff.Mode.MULTIPLY);

        this.cameraOverlay = this.findViewById(R.id.cameraOverlay);
        this.cameraOverlay.setDefaultHookColor(defaultHookColor);
        this.cameraOverlay.setErrorHookColor(errorHookColor);
    }

    public ScanLineViewfinder(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanLineViewfinder(final Context context) {
        this(context, null, 0);
    }

    private Animation createScanAnimation() {
        return new ScanLineAnimation(this);
    }

    public void startScanning() {
        // A started animation is cancelled and replaced, so a repeat call begins a fresh
        // animation.
        if (this.scanAnimation.hasStarted()) {
            this.scanAnimation.cancel();
            this.scanAnimation = new ScanLineAnimation(this);
        }

        this.scanLineImage.setVisibility(View.VISIBLE);
        // Base of 1250 ms plus 4.167 ms per dp of height. A 1000 px view at density 2 is 500 dp,
        // which gives 1250 + 2083.5, cast to 3333 ms.
        float duration = 1250 + (getHeight() / this.context.getResources().getDisplayMetrics().density  * 4.167f);
        this.scanAnimation.setDuration((long) duration);
        this.scanAnimation.setInterpolator(new AccelerateDecelerateReverseInterpolator());
        // The line sweeps until stopScanning cancels it.
        this.scanAnimation.setRepeatCount(Animation.INFINITE);
        this.scanLineImage.startAnimation(scanAnimation);
    }

    public void stopScanning() {
        this.scanAnimation.cancel();
        this.scanLineImage.setVisibility(View.INVISIBLE);
    }

    public void showError() {
        this.hasError = true;

        this.cameraOverlay.onError();
        this.scanLineImage.setVisibility(View.INVISIBLE);
    }

    public void clearError() {
        this.hasError = false;

        this.cameraOverlay.clearError();
        this.scanLineImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!changed) {
            return;
        }

        // Moves the line up by half the view height less half the line height. An 800 px view and
        // a 20 px line give -390 px.
        this.scanLineImage.setTranslationY(-getHeight() / 2f + scanLineImage.getMeasuredHeight() / 2f);

        this.scanLineY = this.scanLineImage.getY();

        ViewGroup.LayoutParams params = this.cameraOverlay.getLayoutParams();
        params.width = getWidth();
        params.height = getHeight();
        this.cameraOverlay.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Skips scaling until the line has been measured, which avoids a division by zero.
        if (this.scanLineImage.getMeasuredWidth() == 0) {
            return;
        }

        // Uniform scale that makes the line fill the width. A 1080 px wide view over a 540 px line
        // gives 2 on both axes.
        float multiplicator = (float)getWidth() / this.scanLineImage.getMeasuredWidth();

        this.scanLineImage.setScaleX(multiplicator);
        this.scanLineImage.setScaleY(multiplicator);
    }

    private int resolveColor(final TypedArray a, final int styleableIndex,
                             final int defaultColorResource) {
        return a.getColor(styleableIndex, ContextCompat.getColor(this.context, defaultColorResource));
    }

}
