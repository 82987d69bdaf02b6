/*
 * Lists per-sample diagnostics with integer codes, from Ok as 0 to NotRated as 10, and converts
 * between constant and code.
 */
package com.zaldedor.sdk.extractor;

public enum SampleDiagnostic
{
    Ok									(0),
    FaceNotFound						(1),
    RightEyeNotFound					(2),
    LeftEyeNotFound						(3),
    EyesNotFound						(4),
    FaceTooFar							(5),
    FaceTooClose						(6),
    TooCloseToWindowSide				(7),
    AngleExceeded						(8),
    QualityCheckFailed					(9),
    NotRated							(10),
	;

	private int _value;

	private SampleDiagnostic(int value) 
	{
		this._value = value;
	}

	public static int getValue(SampleDiagnostic e)
	{
		if(e == null)
			throw new NullPointerException();

		return e._value;
	} 

	/**
	 * Scans the constants in order; a negative code or one above 10 returns null, so check the
	 * result before switching on it, because a switch on null throws.
	 */
	public static SampleDiagnostic getEnum(int value) 
	{
		for (int i = 0; i < SampleDiagnostic.values().length; i++)
		{
			if(SampleDiagnostic.values()[i]._value == value)
				return SampleDiagnostic.values()[i];
		}

		return null;
	}


}
