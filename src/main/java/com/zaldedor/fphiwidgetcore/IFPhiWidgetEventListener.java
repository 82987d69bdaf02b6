package com.zaldedor.fphiwidgetcore;

/**
 * Receives the widget's events: a timestamp in ms, the event type and its information.
 */
public interface IFPhiWidgetEventListener {
    void onEvent(long timestamp, String type, String info);
}
