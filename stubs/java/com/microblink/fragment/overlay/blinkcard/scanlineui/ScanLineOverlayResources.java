// Stand-in for the Microblink SDK's ScanLineOverlayResources (not served): the colour, icons and snackbar style the overlay uses.
package com.microblink.fragment.overlay.blinkcard.scanlineui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.microblink.library.R;

public class ScanLineOverlayResources {

    public final int textColor;
    public final Drawable backButtonIcon;
    public final Drawable torchOnIcon;
    public final Drawable torchOffIcon;
    public final int snackbarStyle = android.R.style.TextAppearance_Material_Body1;

    /** The text colour is the theme's android:textColor (the context's theme when themeResId is 0), else white. */
    public ScanLineOverlayResources(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColor});
        textColor = a.getColor(0, Color.WHITE);
        a.recycle();
        backButtonIcon = context.getDrawable(R.drawable.mb_ic_back);
        torchOnIcon = context.getDrawable(R.drawable.mb_ic_torch_on);
        torchOffIcon = context.getDrawable(R.drawable.mb_ic_torch_off);
    }
}
