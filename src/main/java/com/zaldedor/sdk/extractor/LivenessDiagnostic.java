/*
 * Maps liveness-check outcomes to fixed integer codes exchanged with native code. getValue turns a
 * constant into its code and getEnum turns a code back into a constant.
 */
package com.zaldedor.sdk.extractor;

public enum LivenessDiagnostic
{
	NotRated						(0),
	PhotoDetected					(1),
	LivenessDetected				(2),
	Unsuccess						(3),
	UnsuccessLowPerformance			(4),
	UnsuccessGlasses				(5),
	UnsuccessLight					(6),
	UnsuccessNoMovement             (7),
	UnsuccessWrongDirection         (8),
	UnsuccessTooFar					(9),
	UnsuccessPlayback				(10),
	UnsuccessDetectionRateFail		(11),
	UnsuccessProximityFail			(12),
	UnsuccessLandmarkDetectionFail	(13),
	UnsuccessDuplicatedFrames		(14),
	UnsuccessContinuityFail			(15),
	UnsuccessOPFail					(16),
	UnsuccessOPDubious				(17),
	UnsuccessOPSpoofing				(18),
	UnsuccessTemplateFail			(19),
	UnsuccessInsufficientDetections	(20),
	UnsuccessNoEyeMovementDetected	(21),
	UnsuccessMovementDerivative		(22),
	UnsuccessMovementBoundaries		(23),
	;

	/**
	 * Holds the code passed to and read from native calls; only the constructor sets it.
	 */
	private int _value;

	private LivenessDiagnostic(int value) 
	{
		this._value = value;
	}

	/**
	 * Throws NullPointerException on null; otherwise returns the constant's code, e.g.
	 * UnsuccessGlasses gives 5.
	 */
	public static int getValue(LivenessDiagnostic e)
	{
		if(e == null)
			throw new NullPointerException();

		return e._value;
	} 

	/**
	 * Scans values(), which builds a new array on each call, and returns the first match, e.g. 7
	 * gives UnsuccessNoMovement. Any code outside 0 to 23 returns null, so callers must handle
	 * null.
	 */
	public static LivenessDiagnostic getEnum(int value) 
	{
		for (int i = 0; i < LivenessDiagnostic.values().length; i++)
		{
			if(LivenessDiagnostic.values()[i]._value == value)
				return LivenessDiagnostic.values()[i];
		}

		return null;
	}


}
