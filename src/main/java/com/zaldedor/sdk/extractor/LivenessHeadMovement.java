/*
 * Names head-movement directions with integer codes and converts between constant and code for
 * native calls.
 */
package com.zaldedor.sdk.extractor;

public enum LivenessHeadMovement
{
    None          (0),
    CenterLeft    (1),
    CenterRight   (2),
    CenterUp      (3),
    CenterDown    (4),
    ;

    private int _value;
    private LivenessHeadMovement(int value)
    {
        this._value = value;
    }

    /**
     * Rejects null with NullPointerException; otherwise returns the code, e.g. CenterUp gives 3.
     */
    public static int getValue(LivenessHeadMovement e)
    {
        if(e == null)
            throw new NullPointerException();
        return e._value;
    } 

    /**
     * Scans all constants; a code outside 0 to 4 returns null rather than None.
     */
    public static LivenessHeadMovement getEnum(int value) 
    {
        for (int i = 0; i < LivenessHeadMovement.values().length; i++)
        {
            if(LivenessHeadMovement.values()[i]._value == value)
                return LivenessHeadMovement.values()[i];
        }

        return null;
    }
}
