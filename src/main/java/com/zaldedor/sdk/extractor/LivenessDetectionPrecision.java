package com.zaldedor.sdk.extractor;

/**
 * Codes 0 to 3 match the declaration order, so ordinal() and getValue agree for every constant.
 * getEnum returns null for any code outside that range.
 */
public enum LivenessDetectionPrecision {
    Off(0),
    Low(1),
    Medium(2),
    High(3);

    private int _value;

    /**
     * Constructor
     *
     * @param Value enum value
     */
    LivenessDetectionPrecision(int Value) {
        this._value = Value;
    }

    /**
     * Method to get int value of enum
     *
     * @param e enum
     * @return int value
     */
    public static int getValue(LivenessDetectionPrecision e) {
        if (e == null) throw new NullPointerException("e");
        return e._value;
    }

    /**
     * Method to get the int value enum
     *
     * @param value int value
     * @return enum
     */
    public static LivenessDetectionPrecision getEnum(int value) {
        for (int i = 0; i < LivenessDetectionPrecision.values().length; i++)
            if (LivenessDetectionPrecision.values()[i]._value == value) return LivenessDetectionPrecision.values()[i];
        return null;
    }
}
