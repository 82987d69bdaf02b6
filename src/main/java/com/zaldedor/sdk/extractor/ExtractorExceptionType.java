package com.zaldedor.sdk.extractor;

/**
 * Codes 10000 to 10004 are configuration errors and 10101 to 10110 are execution errors. getEnum
 * returns null for any code not listed, so callers must handle null.
 */
public enum ExtractorExceptionType {
    //Errores de configuracion
    Undefined(10000),
    InvalidMinIOD(10001),
    InvalidMaxIOD(10002),
    InvalidQualityPrecision(10003),
    InvalidLivenessPrecision(10004),

    //Errores de ejecucion
    InvalidNumSamples(10101),
    InvalidNumPatterns(10102),
    DetectionProcessError(10103),

    ExtractionProcessNotStarted(10104),
    ExtractionProcessInProgress(10105),

    InvalidLeftEye(10106),
    InvalidRightEye(10107),
    InvalidEyes(10108),

    ExtractionProcessError(10109),

    InvalidLivenessSequence(10110);

    private int _value;

    /**
     * Constructor
     *
     * @param Value enum value
     */
    ExtractorExceptionType(int Value) {
        this._value = Value;
    }

    /**
     * Method to get int value of enum
     *
     * @param e enum
     * @return int value
     */
    public static int getValue(ExtractorExceptionType e) {
        if (e == null) throw new NullPointerException("e");
        return e._value;
    }

    /**
     * Method to get the int value enum
     *
     * @param value int value
     * @return enum
     */
    public static ExtractorExceptionType getEnum(int value) {
        // Linear search over all constants, comparing codes rather than ordinals.
        for (int i = 0; i < ExtractorExceptionType.values().length; i++)
            if (ExtractorExceptionType.values()[i]._value == value) return ExtractorExceptionType.values()[i];
        return null;
    }
}
