package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.HashMap;

/**
 * Holder of the drawer contract of the document widget.
 */
public class FPhiWidgetDrawerC {

    /**
     * Lays out and draws the elements of each view. The preview asks for each element's layout
     * and then draws it, every frame; viewName is the view the current state shows.
     */
    public static abstract class FPhiWidgetDrawerAbstract {

        protected WidgetResourceManager rm;
        protected WidgetSelphIDDocumentType documentType;

        public FPhiWidgetDrawerAbstract(WidgetResourceManager rm, WidgetSelphIDDocumentType documentType, WidgetSelphIDDocumentSide documentSide, WidgetSelphIDScanMode scanMode) {
            this.rm = rm;
            this.documentType = documentType;
        }

        public abstract void setCanvasSize(Context context, float width, float height, float topPadding, float bottomPadding);

        public abstract String getViewNameFromState(String state);

        public abstract void draw(Context context, Canvas canvas, RectF layout, String viewName, String element, String elementType, float time, float stateTime, String state, HashMap<String, Object> attributes);

        public abstract RectF getLayout(String viewName, String element, String type, float time, float stateTime, String state, HashMap<String, Object> attributes);

        /**
         * Drops the resource manager; the drawer is not used after this.
         */
        public void cleanup() {
            this.rm = null;
        }
    }
}
