/*
 * Three timeout levels, each tied to an integer code. getValue maps a constant to its code and
 * getEnum maps a code back, returning null for a code such as 3 that no constant has.
 */
package com.zaldedor.fphiselphidwidgetcore;

////////////////////////////////////////////////////////////////////////////////
/**
 * Enumerates the different Widget timeouts.
 */
public enum WidgetTimeout {
    Short(0),
    Medium(1),
    Long(2);

    private int _value;
    private  float seconds;

    private WidgetTimeout(int Value) {
        this._value = Value;
    }

    public static int getValue(WidgetTimeout timeout) {
        return timeout._value;
    }

    public static WidgetTimeout getEnum(int value) {
        for (int i = 0; i < WidgetTimeout.values().length; i++) {
            if (WidgetTimeout.values()[i]._value == value) {
                return WidgetTimeout.values()[i];
            }
        }
        return null;
    }
}
