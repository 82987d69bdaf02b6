package com.zaldedor.fphiselphidwidgetcore;

/**
 * Enumerates the document sides. The value is the side code the graph reads in "SetMode//s,m,t".
 */
public enum WidgetSelphIDDocumentSide {
    DSFront(0),
    DSBack(1);

    private int _value;

    private WidgetSelphIDDocumentSide(int Value) {
        this._value = Value;
    }

    public int getValue() {
        return _value;
    }
}
