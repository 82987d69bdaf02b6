package com.zaldedor.fphiwidgetcore;

/**
 * Enumeration that stores the type of exception produced in the FWidget.
 */
public enum WidgetExceptionType{
    /** No exception has been produced. */
    None(0),
    /** Exception not defined. */
    Unknown(1),
    /** The extraction license has not been loaded or the number of extractions has exceeded. */
    ExtractionLicenseError(2),
    /** Unexpected error capturing image. */
    UnexpectedCaptureError(3),
    /** Unexpected error for not initializing any control. */
    ControlNotInitializedError(4),
    /** Unexpected error with the hardware device. */
    HardwareError(5),
    /** Bad Extractor configuration. */
    BadExtractorConfiguration(6),
    /** Application stopped manually. */
    StoppedManually(7),
    /** Timeout exception. */
    Timeout(8),
    /** Camera permission denied exception. */
    CameraPermissionDenied(9),
    /** Settings permission denied exception */
    SettingsPermissionDenied(10),
    /** Write storage permission denied exception */
    WriteStoragePermissionDenied(11),
    /** Bad configuration passed to the Widget. */
    BadConfiguration(12);

    /* stores the value for the exception type */
    private int _value;

    /**
     * Creates an exception type with its numeric value.
     *
     * @param value The value for the enum type selected.
     */
    WidgetExceptionType(int value)
    {
        // These numbers, not ordinals, are what gets written to parcels, so existing values should
        // stay fixed.
        _value = value;
    }

    /**
     * Static function to get the value of the WidgetExceptionType enum.
     *
     * @param exceptionType The enum type selected.
     * @return The value associated to the exception type.
     */
    public static int getValue(WidgetExceptionType exceptionType) {
        // A null type has no code and is rejected explicitly.
        if (exceptionType == null) {
            throw new NullPointerException();
        }
        return exceptionType._value;
    }

    /**
     * Static function to get the WidgetExceptionType enum from a value.
     *
     * @param value The value associated to the exception type.
     * @return The WidgetExceptionType value or null when not found in the enum.
     */
    public static WidgetExceptionType getEnum(int value) {

        // Linear search for the first constant with this code. It returns null when none matches;
        // for example, getEnum(13) gives null.
        boolean found = false;
        int index = 0;
        WidgetExceptionType[] arrayElements = values();

        while (!found && index < arrayElements.length) {
            found = (arrayElements[index]._value == value);
            if (!found) index++;
        }
        return found ? arrayElements[index] : null;
    }
}
