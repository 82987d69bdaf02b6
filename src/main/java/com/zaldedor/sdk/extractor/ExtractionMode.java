/*
 * Maps each extraction mode to a fixed integer code for native calls; getEnum scans values() for
 * the constant whose code matches and returns null when none does.
 */
package com.zaldedor.sdk.extractor;

public enum ExtractionMode
{
    /**
     * None.
     */
    None(0),

    /**
     * Register mode.
     */
    Register(1),

    /**
     * Authentication mode.
     */
    Authenticate(2);

    private int _value;

    ExtractionMode(int Value)
    {
        this._value = Value;
    }


    public static int getValue(ExtractionMode extractionMode)
    {
        return extractionMode._value;
    }

    public static ExtractionMode getEnum(int value)
    {
        ExtractionMode[] array = ExtractionMode.values();
        for(int i = 0; i < array.length; i++)
        {
            if(ExtractionMode.getValue(array[i]) == value)
            {
                return array[i];
            }
        }

        // Reached for codes with no mode, such as 3 or -1, so callers must handle null.
        return null;
    }

};
