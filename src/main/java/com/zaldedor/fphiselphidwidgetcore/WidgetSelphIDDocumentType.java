package com.zaldedor.fphiselphidwidgetcore;

/**
 * Enumerates the documents the widget can capture. Parcelled by ordinal, so the order is fixed.
 */
public enum WidgetSelphIDDocumentType {
    DTIDCard(0),
    DTPassport(1),
    DTDriversLicense(2),
    DTForeignCard(3),
    DTCreditCard(4),
    DTCustom(5);

    private int _value;

    private WidgetSelphIDDocumentType(int Value) {
        this._value = Value;
    }

    public int getValue() {
        return _value;
    }
}
