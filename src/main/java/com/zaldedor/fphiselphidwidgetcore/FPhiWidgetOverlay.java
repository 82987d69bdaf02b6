package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Overlay sobre el widget. Simplemente llama al overlay del controlador selphID
 *
 */

public class FPhiWidgetOverlay extends View {

  /**
   * Null after cleanup. onDraw then draws nothing.
   */
  FPhiWidgetPreview preview = null;

  public FPhiWidgetOverlay(Context context, FPhiWidgetPreview preview) {
    super(context);
    this.preview = preview;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    if(preview != null)
      preview.drawOverlay(canvas);
  }

  /**
   * Drops the preview reference, so later redraws become no-ops.
   */
  public void cleanup() {
    preview = null;
  }
}
