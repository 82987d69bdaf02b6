package com.zaldedor.fphiselphidwidgetcore;

/**
 * Receives the widget's events. The class named in the configuration is created by reflection, so
 * it needs a public no-argument constructor.
 */
public interface IFPhiWidgetSelphIDEventListener {
    void onEvent(long timestamp, String type, String info);
}
