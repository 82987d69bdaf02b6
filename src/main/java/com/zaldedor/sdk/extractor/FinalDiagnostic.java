package com.zaldedor.sdk.extractor;

/**
 * Codes 0 to 2 follow the declaration order. getEnum scans every constant and returns null for any
 * other code.
 */
public enum FinalDiagnostic {
    InsufficientValidSamples(0),
    TemplateCreationInProgress(1),
    TemplateCreated(2);

    private int _value;

    /**
     * Constructor
     *
     * @param Value enum value
     */
    FinalDiagnostic(int Value) {
        this._value = Value;
    }

    /**
     * Method to get int value of enum
     *
     * @param e enum
     * @return int value
     */
    public static int getValue(FinalDiagnostic e) {
        if (e == null) throw new NullPointerException("e");
        return e._value;
    }

    /**
     * Method to get the int value enum
     *
     * @param value int value
     * @return enum
     */
    public static FinalDiagnostic getEnum(int value) {
        for (int i = 0; i < FinalDiagnostic.values().length; i++)
            if (FinalDiagnostic.values()[i]._value == value) return FinalDiagnostic.values()[i];
        return null;
    }
}
