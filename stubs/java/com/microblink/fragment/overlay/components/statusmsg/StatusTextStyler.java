// Stand-in for the Microblink SDK's StatusTextStyler (not served): styles the status text's views.
package com.microblink.fragment.overlay.components.statusmsg;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public interface StatusTextStyler {

    void styleText(TextView textView);

    /** Centred text of one colour. */
    class Default implements StatusTextStyler {

        private final int textColor;

        public Default(int textColor) {
            this.textColor = textColor;
        }

        @Override
        public void styleText(TextView textView) {
            textView.setTextColor(textColor);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }
}
