package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * Base view of the document widget: holds the configuration passed in the "configuration" extra.
 */
public class FPhiWidgetBase extends RelativeLayout {

    private WidgetSelphIDConfiguration configuration;

    protected FPhiWidgetBase(Context context, Bundle params) {
        super(context);

        // A null bundle, or one without "configuration", falls back to a default configuration.
        if (params != null) {
            this.configuration = params.getParcelable("configuration");
        }

        if (null == this.configuration) {
            this.configuration = new WidgetSelphIDConfiguration();
        }
    }

    public WidgetSelphIDConfiguration getConfiguration() {
        return configuration;
    }
}
