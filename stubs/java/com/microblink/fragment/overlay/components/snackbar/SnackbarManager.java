// Stand-in for the Microblink SDK's SnackbarManager (not served): a message bar in a ViewSwitcher, closed by a tap on it.
package com.microblink.fragment.overlay.components.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class SnackbarManager {

    private final ViewSwitcher viewSwitcher;

    /** Child 0 of the switcher is an empty view, child 1 the snackbar with the given text and text appearance. */
    public SnackbarManager(ViewSwitcher viewSwitcher, String text, int style, final SnackbarCloseListener closeListener) {
        this.viewSwitcher = viewSwitcher;
        Context context = viewSwitcher.getContext();
        viewSwitcher.setInAnimation(context, android.R.anim.fade_in);
        viewSwitcher.setOutAnimation(context, android.R.anim.fade_out);
        viewSwitcher.addView(new View(context));
        TextView snackbar = new TextView(context);
        snackbar.setTextAppearance(style);
        snackbar.setBackgroundColor(Color.DKGRAY);
        snackbar.setText(text);
        snackbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeListener.onClose();
            }
        });
        viewSwitcher.addView(snackbar);
    }

    public void showSnackbar() {
        if (!isSnackbarShown()) {
            viewSwitcher.setDisplayedChild(1);
        }
    }

    public void hideSnackbar() {
        if (isSnackbarShown()) {
            viewSwitcher.setDisplayedChild(0);
        }
    }

    public boolean isSnackbarShown() {
        return viewSwitcher.getDisplayedChild() == 1;
    }
}
