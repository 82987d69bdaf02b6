package com.zaldedor.fphiselphidwidgetcore;

/**
 * Enumerates the scanning modes. The value is the mode code the graph reads in "SetMode//s,m,t".
 */
public enum WidgetSelphIDScanMode {
    SMGeneric(0),
    SMSpecific(1),
    SMSearch(2);

    private int _value;

    private WidgetSelphIDScanMode(int Value) {
        this._value = Value;
    }

    public int getValue() {
        return _value;
    }
}
