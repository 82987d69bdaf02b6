package com.zaldedor.sdk.extractor;

/**
 * Codes 0 to 3 match the declaration order, so ordinal() and getValue give the same number for
 * each constant. getEnum returns null for any other code.
 */
public enum ImageQualityFilter {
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
    ImageQualityFilter(int Value) {
        this._value = Value;
    }

    /**
     * Method to get int value of enum
     *
     * @param e enum
     * @return int value
     */
    public static int getValue(ImageQualityFilter e) {
        if (e == null) throw new NullPointerException("e");
        return e._value;
    }

    /**
     * Method to get the int value enum
     *
     * @param value int value
     * @return enum
     */
    public static ImageQualityFilter getEnum(int value) {
        for (int i = 0; i < ImageQualityFilter.values().length; i++)
            if (ImageQualityFilter.values()[i]._value == value) return ImageQualityFilter.values()[i];
        return null;
    }
}
