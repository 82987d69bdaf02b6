// Stand-in for the Microblink SDK's RectangleViewfinder (not served): draws the frame's four corner hooks, in the error colour while in error.
package com.microblink.view.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RectangleViewfinder extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int defaultHookColor;
    private int errorHookColor;
    private boolean error = false;

    public RectangleViewfinder(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setDefaultHookColor(int color) {
        defaultHookColor = color;
        invalidate();
    }

    public void setErrorHookColor(int color) {
        errorHookColor = color;
        invalidate();
    }

    public void onError() {
        error = true;
        invalidate();
    }

    public void clearError() {
        error = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(error ? errorHookColor : defaultHookColor);
        float w = getWidth(), h = getHeight(), hook = Math.min(w, h) / 8f;
        float[] corners = {0, 0, 1, 1, w, 0, -1, 1, 0, h, 1, -1, w, h, -1, -1};
        for (int i = 0; i < corners.length; i += 4) {
            float x = corners[i], y = corners[i + 1];
            canvas.drawLine(x, y, x + corners[i + 2] * hook, y, paint);
            canvas.drawLine(x, y, x, y + corners[i + 3] * hook, paint);
        }
    }
}
